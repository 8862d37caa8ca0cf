package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import progress.message.security.cert.X509Certificate;

/**
 * Base for sockets that wrap a java.net.Socket. A subclass constructor must assign socket, because
 * close, the streams, the address and the port all delegate to it with no null check.
 */
public abstract class ProgressSocket implements ISocket {

	/** Contained socket. */
	protected Socket socket;

	/** Closes the socket. */
	public final void close() 
	throws IOException {
		socket.close();
	}

	/** Returns the certificate that the socket presented during an SSL
	 * handshake; none by default.
	 */
	public X509Certificate getCertificate() {
		// Plain transports present no certificate, so callers must handle null.
		return null;
	}

	/** Returns the machine to which this socket is connected. */
	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	/** Returns an input stream for this socket. */
	public final InputStream getInputStream()
	throws IOException {
		return socket.getInputStream();
	}

	/** Returns an output stream for this socket. */
	public final OutputStream getOutputStream() 
	throws IOException {
		return socket.getOutputStream();
	}

	/** Returns the certificate that the peer presented during an SSL
	 * handshake; none by default.
	 */
	public X509Certificate getPeerCertificate() {
		return null;
	}

	/** Returns the port to which this socket is connected. */
	public final int getPort() {
		return socket.getPort();
	}

	/** Starts SSL handshake. */
	public abstract void startProgressHandshake() 
	throws IOException;

	/** Starts SSL renegotiation. */
	public abstract void startProgressRenegotiate()
	throws IOException;
}
