package progress.message.net.tcp;

import java.io.IOException;
import java.net.InetAddress;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.zclient.Principal;

/**
 * <P>This class provides the factory for creating
 * <tt>ProgressServerSocket</tt> and <tt>ProgressSocket</tt> objects wrapping 
 * the plain TCP <tt>ServerSocket</tt> and <tt>Socket</tt>.
 */
public final class ProgressTcpSocketFactory 
extends ProgressSocketFactory {

	/**
	 * Creates Progress server socket at a specific port.
	 * @param port the port that the socket will be bound to.
	 * @param backlog the maximum length of the queue.
     * @param ipAddr the address of the IP host to bind to.
	 * @return the newly created ProgressServerSocket.
	 * @throws IOException if an IO error occurred.
	 */
	public ProgressServerSocket 
	createProgressServerSocket(Principal principal, int port, int backlog, InetAddress ipAddr)
	throws IOException {
		
		// backlog and ipAddr go straight to java.net.ServerSocket, so a null ipAddr binds all
		// local addresses and port 0 picks a free port. principal is not used.
		return new TcpProgressServerSocket(principal, port, backlog, ipAddr);
	}

	/**
	 * Creates Progress client socket to a specific host and port.
	 * @param host the name of the msgHost to be connected to.
	 * @param port the port to be connected to.
	 * @return the newly created ProgressSocket.
	 * @throws IOException if an IO error occurred.
	 */
	public ProgressSocket 
	createProgressSocket(Principal principal, String host, int port) 
	throws IOException {
		// A proxy connection is attempted before a direct one; principal is not used.
		return new TcpProgressSocket(principal, host, port);
	}
}
