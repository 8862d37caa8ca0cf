package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import progress.message.security.cert.X509Certificate;

/**
 *
 * Interface to abstract Progress Sockets. This is a generic 
 * interface, used both on the client and server side, for easily adding
 * new types of socket implementations.
 */
public interface ISocket {

	/** Closes the socket */
	public void close() throws IOException;

	/** Returns the certificate that the socket presented during an SSL
	 * handshake.
	 */
	public X509Certificate getCertificate() ;

	/** Get the IP Address of the peer */
	public InetAddress getInetAddress();

	/** Gets the input stream to the socket. */
	public InputStream getInputStream() throws IOException;

	/** Get the output stream to the socket. */
	public OutputStream getOutputStream() throws IOException;

	/** Returns the certificate that the peer presented during an SSL
	 * handshake.
	 */
	public X509Certificate getPeerCertificate();

	/** Returns the port to which this socket is connected. */
	public int getPort();

	/** 
	 * This allows the client and server to perform a full "handshake."
	 * TCP and HTTP sockets do nothing here.
	 */
	public void startProgressHandshake() throws IOException;
	
	/**
	 * This allows the server to ask the client to renegotiate the handshake.
	 */
	public void startProgressRenegotiate() throws IOException;

}
