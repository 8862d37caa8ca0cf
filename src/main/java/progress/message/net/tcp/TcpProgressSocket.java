package progress.message.net.tcp;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import progress.message.net.ProgressSocket;
import progress.message.net.TCPProxy;
import progress.message.zclient.Principal;

/**
 * TCP implementation of <tt>ProgressSocket</tt> 
 * that wraps a <tt>java.net.Socket</tt>.
 */
final class TcpProgressSocket extends ProgressSocket {

	/**
	 * Constructor using an existing socket.
	 * @param socket the socket to wrap.
	 */
	TcpProgressSocket(Socket socket) {
		// Used for sockets from accept, which are already connected, so no proxy lookup is done.
		this.socket = socket;
	}

	/**
	 * Constructs a <tt>ProgressSocket</tt> from a given host and port.
	 * @param host the name of the msgHost to be connected to.
	 * @param port the number of the port to be connected to.
	 * @throws IOException if an IO error occurred.
	 */
	public TcpProgressSocket(Principal principal, String host, int port) 
	throws UnknownHostException, IOException {
		// see if we need to build the proxy connection
		if((socket = TCPProxy.connectProxy(host, port)) == null)
			socket = new Socket(host, port);
	}

	/**
	 * Plain TCP needs no handshake, so the connection is usable once the constructor returns.
	 */
	public void startProgressHandshake() {}

	public void startProgressRenegotiate() {}

}
