package progress.message.net.http;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import progress.message.net.ProgressSocket;
import progress.message.util.tunnel.client.HttpClientSocket;
import progress.message.zclient.Principal;

/**
 * HTTP implementation of ProgressSocket.
 */
final class HttpProgressSocket extends ProgressSocket {

	HttpProgressSocket(Socket socket) {
		this.socket = socket;
	}

	/**
	 * Creates Progress client socket to a specific host and port.
	 * @param host the name of the msgHost to be connected to.
	 * @param port the number of the port to be connected to.
	 * @throws IOException if an IO error occurred.
	 * @see java.net.Socket
	 */
	public HttpProgressSocket(Principal principal, String host, int port) 
	throws UnknownHostException, IOException {
		// principal is not used. HttpClientSocket is stored as the Socket that all inherited
		// methods delegate to.
		socket = new HttpClientSocket(host, port);
	}

	/**
	 * HTTP has no handshake or renegotiation step, so both calls return immediately.
	 */
	public void startProgressHandshake() {}

	public void startProgressRenegotiate() {}
}
