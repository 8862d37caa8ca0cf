package progress.message.net;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Abstract version of java.net.ServerSocket.
 */
public abstract class ProgressServerSocket {

	/** Contained server socket. */
	protected ServerSocket socket;

	/** Accepts connection. */
	public abstract ProgressSocket accept() 
	throws java.io.IOException;
	
	/** Closes the server socket. */
	public final void close() 
	throws IOException {
		// Relies on the subclass having assigned socket before close is called.
		socket.close();
	}
}
