package progress.message.net;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;

import progress.message.util.EAssertFailure;
import progress.message.zclient.Principal;

/**
 * Abstract version of Socket factory.
 */
public abstract class ProgressSocketFactory {
	/** Lock to instantiate the factory */
	private static Object lock = new Object();
    
	/** Constant for a TCP socket type */
	public static final int TCP= 0;
	/** Constant for an SSL socket type */
	public static final int SSL = 1;
	/** Constant for an HTTP socket type */
	public static final int HTTP = 2;
	/** Constant for an HTTPS socket type */
	public static final int HTTPS = 3;

	/** array of socket factories */
	private static ProgressSocketFactory factories [] = 
	new ProgressSocketFactory[HTTPS + 1];

	/**
	 * Creates Progress server socket at a specific port.
	 * @param port the port that the socket will be bound to.
	 * @param backlog the maximum length of the queue.
	 * @param ipAddr the local IP address.
	 * @return the newly created ProgressServerSocket.
	 * @throws IOException if an IO error occurred.
	 */
	public abstract ProgressServerSocket 
	createProgressServerSocket(Principal principalConnect, int port, int backlog, InetAddress ipAddr)
	throws IOException;

	/**
	 * Creates Progress server socket at a specific port.
	 * @param port the port that the socket will be bound to.
	 * @param backlog the maximum length of the queue.
	 * @param ipAddr the local IP address.
	 * @param options additional options; ignored by default.
	 * @return the newly created ProgressServerSocket.
	 * @throws IOException if an IO error occurred.
	 */
	public ProgressServerSocket 
	createProgressServerSocket(Principal principalConnect, int port, int backlog, InetAddress ipAddr, Hashtable options)
	throws IOException {
		// Drops options and delegates to the four-argument form; a factory that needs options must
		// override this.
		return createProgressServerSocket(principalConnect, port, backlog, ipAddr);
	}
	
	/**
	 * Creates Progress client socket to a specific host and port.
	 * @param host the name of the msgHost to be connected to.
	 * @param port the number of the port to be connected to.
	 * @return the newly created ProgressSocket.
	 * @throws IOException if an IO error occurred.
	 * @see java.net.Socket
	 */
	public abstract ProgressSocket
	createProgressSocket(Principal principalConnect, String host, int port) 
	throws IOException;

	/**
	 * Creates Progress client socket to a specific host and port.
	 * @param host the name of the msgHost to be connected to.
	 * @param port the number of the port to be connected to.
	 * @param params parameters which can be passed down to the socket
	 * from the top; ignored by default.
	 * @return the newly created ProgressSocket.
	 * @throws IOException if an IO error occurred.
	 * @see java.net.Socket
	 */
	public ProgressSocket
	createProgressSocket(Principal principalConnect, String host, int port, Object params)
	throws IOException {
		// Drops params and delegates to the three-argument form.
		return createProgressSocket(principalConnect, host, port);
	}

	/**
	 * Retrieves the socket factory for the given type.
	 * @param socketType type of the socket.
	 * @return the socket factory.
	 */
	public static ProgressSocketFactory getFactory(int socketType) {
		return getFactory(socketType, null);
	}
	
	/**
	 * Retrieves the socket factory for the given type.
	 * @param socketType type of the socket.
	 * @param params parameters for the factory; not used when creating it.
	 * @return the socket factory.
	 */
	public static ProgressSocketFactory getFactory(int socketType, Object params) {
		// A type outside TCP through HTTPS fails on this array index before instantiateFactory
		// runs.
		if(factories[socketType] == null) {
			// Only one factory is created per type, and it is reused by every caller. params is
			// not passed on, so later callers share the first instance whatever params they give.
			synchronized (lock) {
				if(factories[socketType] == null) {
					factories[socketType] =  instantiateFactory(socketType, params);
				}
			}
		}
		return factories[socketType];
	}

	/** 
	 * Creates the factory using reflection.
	 * @param socketType type of the socket.
	 * @param params parameters for the factory; not used.
     * @return the socket factory.
	 */
	private static ProgressSocketFactory instantiateFactory(int socketType, Object params) {
		// Factories are loaded by name, so a transport's classes are loaded only when that
		// transport is first requested.
		String factoryPrefix = "progress.message.net.";
		String factoryName = null;

		switch (socketType) {
		case TCP:
			factoryName = factoryPrefix+"tcp.ProgressTcpSocketFactory";
			break;
		case SSL:
			factoryName = factoryPrefix+"ssl.ProgressSslSocketFactory";
			break;
		case HTTP:
			factoryName = factoryPrefix+"http.ProgressHttpSocketFactory";
			break;	
		case HTTPS:
			factoryName = factoryPrefix+"https.ProgressHttpsSocketFactory";
			break;
		default:
			throw new EAssertFailure(prAccessor.getString("STR007")+socketType);
		}

		try {
			Class factory = 
			Class.forName(factoryName);
			return (ProgressSocketFactory) factory.newInstance();
		} catch (Throwable t) {
			t.printStackTrace();
			throw new EAssertFailure(prAccessor.getString("STR008")+t);
		}
	}

	/**
	 * Return the SocketType from a (String) name
	 * @param name the name of the socket type
	 * @return int the type of the socket
	 */
	public static int getType(String name) {
		// Matching ignores case, so "TCP" and "Tcp" both give TCP. A null name throws
		// NullPointerException. Example: "foo" fails with "Invalid socket type: foo".
		if(name.equalsIgnoreCase("tcp"))     return TCP;
		if(name.equalsIgnoreCase("ssl"))     return SSL;
		// "ssl.iaik" is accepted as another name for SSL.
		if(name.equalsIgnoreCase("ssl.iaik"))     return SSL;
		if(name.equalsIgnoreCase("http"))    return HTTP;
		if(name.equalsIgnoreCase("https"))   return HTTPS;
		throw new EAssertFailure(prAccessor.getString("STR006")+name);
	}

}
