package progress.message.util.tunnel.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.LinkedList;

import progress.message.util.tunnel.client.HttpClientSocket;

/**
 *  The HTTP server the tunnelling HttpClientSocket talks to. A post to
 *  the new connection URI opens a connection and answers its id in the
 *  ConnectionId header; the connection is then handed out by accept().
 *  The other requests carry that id in a ConnectionId header: the
 *  existing connection URI posts data (in order of the SequenceNumber
 *  header), the request data URI waits for data to send back, the close
 *  URI closes the connection. A request for a closed or unknown
 *  connection is answered with 404, which ends the client's reading.<br>
 */
public final class SonicHttpServer implements Runnable {

    /**
     * How long (ms) a data request waits for data before it is answered
     * with none; the client then asks again.
     */
    static final long POLL_TIMEOUT = 20000;

    private final ServerSocket serverSocket;

    /**
     * The open connections by id, and the new ones not yet accepted.
     */
    private final Hashtable connections = new Hashtable();
    private final LinkedList newConnections = new LinkedList();
    private int lastId;

    /**
     * Set when the server socket fails; accept() then throws it.
     */
    private IOException failure;

    /**
     *  Creates a server bound to the given port and address (null for
     *  all local addresses). It serves requests once started.
     *  @exception java.io.IOException if the port cannot be bound
     */
    public SonicHttpServer(int port, InetAddress bindAddr) throws IOException {
        // A backlog of 0 makes ServerSocket use its default.
        serverSocket = new ServerSocket(port, 0, bindAddr);
    }

    /**
     * The socket the HTTP connections come in on; closing it stops the
     * server and makes accept() throw.
     */
    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    /**
     * Starts the thread accepting the HTTP connections.
     */
    public void start() {
        Thread listener = new Thread(this);
        // Daemon, so the listener never keeps the JVM alive.
        listener.setDaemon(true);
        listener.start();
    }

    /**
     *  Waits for a client to open a new connection.
     *  @return the server side of the connection
     *  @exception java.io.IOException if the server socket failed
     */
    public synchronized HttpConnectionSocket accept() throws IOException {
        try {
            // Connections queued before a failure are still handed out before the failure is
            // thrown.
            while (newConnections.isEmpty() && failure == null)
                wait();
        } catch (InterruptedException ie) {
            throw new InterruptedIOException();
        }
        // Reaching here with no new connection means failure is set.
        if (newConnections.isEmpty()) throw failure;
        return (HttpConnectionSocket) newConnections.removeFirst();
    }

    /**
     * Accepts HTTP connections, serving each in its own thread.
     */
    public void run() {
        try {
            while (true) {
                // Each HTTP connection gets its own thread, since a data request can block for up
                // to POLL_TIMEOUT.
                final Socket socket = serverSocket.accept();
                Thread server = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                });
                server.setDaemon(true);
                server.start();
            }
        } catch (IOException ioe) {
            // Any accept failure, including closing the server socket, ends the loop and wakes
            // callers waiting in accept.
            synchronized (this) {
                failure = ioe;
                notifyAll();
            }
        }
    }

    /**
     * Reads the requests of one HTTP connection and answers them, until
     * the client or an answer closes it.
     */
    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String request;
            boolean keepAlive = true;
            while (keepAlive && (request = readLine(in)) != null) {
                Hashtable headers = new Hashtable();
                String line;
                // Headers end at the empty line. Names are lowercased so lookups ignore case; a
                // line without a name before its colon is skipped, and a repeated header keeps the
                // last value.
                while ((line = readLine(in)) != null && line.length() > 0) {
                    int colon = line.indexOf(':');
                    if (colon > 0)
                        headers.put(line.substring(0, colon).trim().toLowerCase(),
                            line.substring(colon + 1).trim());
                }
                // A client that sends Expect waits for this before posting its body.
                if ("100-continue".equalsIgnoreCase((String) headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("ISO-8859-1"));
                    out.flush();
                }
                String length = (String) headers.get("content-length");
                // With no Content-Length the body is empty. readFully blocks for the whole body
                // and throws at stream end, which ends serve.
                byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
                new DataInputStream(in).readFully(body);

                // In "POST /path HTTP/1.1", parts[1] is the path; a line with no space gives "",
                // which matches no URI and is answered 404.
                String[] parts = request.split(" ");
                keepAlive = answer(parts.length > 1 ? parts[1] : "", headers, body, socket, out);
            }
        } catch (IOException ioe) {
            // the client went away
        } finally {
            try {
                // Reached however the loop ends, so the HTTP connection is always closed.
                socket.close();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Does what a request asks and writes the answer.
     * @return whether the HTTP connection stays open for more requests
     */
    private boolean answer(String path, Hashtable headers, byte[] body, Socket socket, OutputStream out)
        throws IOException {
        String id = (String) headers.get("connectionid");
        // A missing or unknown id leaves connection null.
        HttpConnectionSocket connection = id == null ? null : (HttpConnectionSocket) connections.get(id);
        boolean ok = true;
        byte[] data = new byte[0];

        // Tested first, because this request carries no id yet.
        if (path.equals(HttpClientSocket.NEW_CONNECTION_URI)) {
            id = open(socket);
        } else if (connection == null) {
            ok = false;
        } else if (path.equals(HttpClientSocket.EXISTING_CONNECTION_URI)) {
            // False once the connection is closed, which gives a 404.
            ok = connection.received(Integer.parseInt((String) headers.get("sequencenumber")), body);
        } else if (path.equals(HttpClientSocket.REQUEST_DATA_URI)) {
            // Holds this HTTP connection's thread for up to POLL_TIMEOUT. An empty result is
            // answered 200 with no body.
            data = connection.poll(POLL_TIMEOUT);
            ok = data != null;
            // Null means closed and drained, so the id is dropped and the 404 ends the client's
            // reading.
            if (!ok) {
                data = new byte[0];
                connections.remove(id);
            }
        } else if (path.equals(HttpClientSocket.CLOSE_CONNECTION_URI)) {
            connection.close();
            // Once the id is removed, bytes the client has not yet polled can no longer be
            // fetched.
            connections.remove(id);
        } else ok = false;

        // New and close requests are the last on their HTTP connection
        boolean keepAlive = ok && (path.equals(HttpClientSocket.EXISTING_CONNECTION_URI)
            || path.equals(HttpClientSocket.REQUEST_DATA_URI));
        // Any 404 also closes the HTTP connection. ConnectionId is sent only in answer to a new
        // connection, and Content-Length is always sent, even when 0.
        String head = "HTTP/1.1 " + (ok ? "200 OK" : "404 Not Found") + "\r\n"
            + (path.equals(HttpClientSocket.NEW_CONNECTION_URI) ? "ConnectionId: " + id + "\r\n" : "")
            + "Content-Length: " + data.length + "\r\n"
            + (keepAlive ? "" : "Connection: close\r\n") + "\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        out.write(data);
        out.flush();
        return keepAlive;
    }

    /**
     * Opens a new connection for the client of the given HTTP connection.
     * @return the id of the connection
     */
    private synchronized String open(Socket socket) {
        // Ids run 1, 2, 3, and so on, and are never reused. Synchronized with accept, so notifyAll
        // wakes it.
        String id = String.valueOf(++lastId);
        // The connection takes the address and port of the HTTP connection that asked for it.
        HttpConnectionSocket connection = new HttpConnectionSocket(socket.getInetAddress(), socket.getPort());
        connections.put(id, connection);
        newConnections.add(connection);
        notifyAll();
        return id;
    }

    /**
     * Reads a line of a request head, without its end.
     * @return the line, or null at the end of the stream
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        // Each byte becomes one ISO-8859-1 character, and a CR anywhere is dropped. A last line
        // without a newline is still returned.
        while ((c = in.read()) != '\n') {
            if (c == -1) return line.length() == 0 ? null : line.toString();
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }
}
