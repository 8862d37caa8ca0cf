package progress.message.net.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.zclient.Principal;

/**
 * TCP implementation of <tt>ProgressServerSocket</tt> that wraps
 * a <tt>java.net.ServerSocket</tt>.
 */
class TcpProgressServerSocket extends ProgressServerSocket {

	/** 
	 * Creates the server socket.
	 * @param port the port that the socket will be bound to.
	 * @param backlog the maximum length of the queue.
     * @param ipAddr the address of the IP host to bind to.
	 */
	TcpProgressServerSocket(Principal principal, int port, int backlog, InetAddress ipAddr) 
	throws IOException {

		// Binding happens here, so a port already in use throws from the constructor.
		socket = new ServerSocket(port, backlog, ipAddr);
	}

	/** Accepts connection. */
	public final ProgressSocket accept()
	throws IOException{

		// Blocks until a client connects. Each connection is wrapped in a new TcpProgressSocket.
		Socket s = socket.accept();
		return new TcpProgressSocket(s);
	}

}
