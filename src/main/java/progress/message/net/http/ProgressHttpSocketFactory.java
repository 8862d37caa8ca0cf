package progress.message.net.http;

import java.io.IOException;
import java.net.InetAddress;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.zclient.Principal;

/**
 * Socket factory for HTTP tunneling.
 */
public final class ProgressHttpSocketFactory 
extends ProgressSocketFactory {

	/**
	 * Creates Progress server socket at a specific port.
	 * @param port the port that the socket will be bound to.
	 * @param backlog the maximum length of the queue.
	 * @param ipAddr the address of the IP host to bind to.
	 * @return the newly created ProgressServerSocket.
	 * @throws IOException if an IO error occurred.
	 */
	public final ProgressServerSocket 
	createProgressServerSocket(Principal principal, int port, int backlog, InetAddress ipAddr)
	throws IOException {
		// HttpProgressServerSocket ignores principal and backlog. It binds to port and ipAddr and
		// starts its HTTP server before returning.
		return new HttpProgressServerSocket(principal, port, backlog, ipAddr);
	}

	/**
	 * Creates Progress client socket to a specific host and port.
	 * @param host the name of the msgHost to be connected to.
	 * @param port the number of the port to be connected to.
	 * @return the newly created ProgressSocket.
	 * @throws IOException if an IO error occurred.
	 * @see java.net.Socket
	 */
	public final ProgressSocket
	createProgressSocket(Principal principal, String host, int port) 
	throws IOException {
		// build http socket here
		return new HttpProgressSocket(principal, host, port);
	}
}
