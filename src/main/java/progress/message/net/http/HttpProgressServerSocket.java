package progress.message.net.http;

import java.io.IOException;
import java.net.InetAddress;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.util.tunnel.server.HttpConnectionSocket;
import progress.message.util.tunnel.server.SonicHttpServer;
import progress.message.zclient.Principal;

/**
 * HTTP implementation of the <tt>ProgressServerSocket</tt>, backed by
 * a <tt>SonicHttpServer</tt>.
 */
class HttpProgressServerSocket extends ProgressServerSocket {

	/**
	 * Connections come from this server; the inherited socket field holds its server socket, so
	 * close stops it.
	 */
	private SonicHttpServer server;

	/** Creates and starts the HTTP server. */
	HttpProgressServerSocket(Principal principalConnect, int port, int backlog, InetAddress ipAddr)
	throws IOException {

		server = new SonicHttpServer(port, ipAddr);
		socket = server.getServerSocket();
		// Started in the constructor, so accept can be called as soon as construction returns.
		server.start();
	}

	/** Accepts connection. */
	public final ProgressSocket accept() 
	throws IOException {
		
		HttpConnectionSocket socket = server.accept();
		// Each accepted HttpConnectionSocket is wrapped as an ordinary ProgressSocket.
		return new HttpProgressSocket(socket);
	}

}
