package progress.message.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.List;

/**
 * Opens TCP connections through the proxy that the JVM's proxy settings name for a host.
 */
public class TCPProxy {

	/**
	 * Connects to host:port through the proxy chosen for it by the default ProxySelector.
	 * @return the connected socket, or null when no proxy is set for the host.
	 * @throws IOException if the connection through the proxy fails.
	 */
	public static Socket connectProxy(String host, int port) throws IOException {
		ProxySelector selector = ProxySelector.getDefault();
		if (selector == null)
			return null;
		// The socket URI asks the selector for a SOCKS-style proxy. Only the first proxy returned
		// is tried.
		List proxies = selector.select(URI.create("socket://" + host + ":" + port));
		// A null result tells the caller to connect directly.
		if (proxies.isEmpty() || ((Proxy)proxies.get(0)).type() == Proxy.Type.DIRECT)
			return null;
		Socket socket = new Socket((Proxy)proxies.get(0));
		socket.connect(new InetSocketAddress(host, port));
		return socket;
	}
}
