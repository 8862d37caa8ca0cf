package progress.message.util.tunnel.client;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;

/**
 *  This class is an implementation of the java.net.Socket class that
 *  tunnels its traffic through HTTP requests sent to a broker's http
 *  tunneler. A new connection is requested from the server, which answers
 *  with the id used to identify the connection in all later requests.
 *  Written data is buffered by the output stream and posted to the server
 *  on flush; incoming data is polled by a reader thread and queued into
 *  the input stream.<br>
 */

public final class HttpClientSocket extends Socket
    implements Runnable {

    /**
     * The base URIs for the which the requests will be sent to the http
     * tunneler servlet/cgi.
     */
    public static final String NEW_CONNECTION_URI   = "/SC/New";
    public static final String EXISTING_CONNECTION_URI = "/SC/Exist";
    public static final String CLOSE_CONNECTION_URI = "/SC/Close";
    public static final String REQUEST_DATA_URI     = "/SC/ReqData";
    /**
     * Shared by the reader loop, where this many I/O errors in a row end the input, and by
     * TunnelOutputStream.flush, which tries a post this many times on SocketException. With 2, one
     * failure is retried.
     */
    public static final int    SEND_ATTEMPTS        = 2;

    /**
     * Name/value pairs identifying the requests as tunnel socket requests.
     */
    private final static NVPair[] tsocketData = new NVPair[1];
    /**
     * Connect and data-request posts send this pair as both header and form data; the close
     * request sends neither.
     */
    private final static NVPair[] tsocketHeaders = new NVPair[1];
    static {
      tsocketData[0] = new NVPair("Progress-type", "tsocket");
      tsocketHeaders[0] = new NVPair("Progress-type", "tsocket");
    }

    /**
     * The server inet address, and port - these variables are needed in
     * order to direct the requests to the right place.
     */
    private InetAddress address;
    private int port;
    private HTTPConnection httpConnection;
    /**
     * Set by the address constructor or by setLocation, which refuses a second call. The
     * no-argument constructor leaves address unset, so setLocation must come before connect.
     */
    private boolean locationSet = false;

    /**
     * This thread polls the server for incoming data. It is started
     * on demand by the input stream, and only when it is not running yet.
     */
    private Thread readerThread;

    /**
     * Contains the new input and output streams of the session. It will only
     * be filled if the client connected to the Server Socket successfully.
     */
    private TunnelInputStream inputStream;
    private OutputStream outputStream;

    /**
     * Indicates whether the current socket is connected ot the server or not.
     */
    private boolean connected;

    /**
     * This field is filled with the connectionId that will be used to identify
     * the connection.
     */
    private int connectionId;

    /**
     * The socket flag describes it has been closed.
     */
    private boolean closed;

    {
    // port and connectionId stay -1 until a location is set and the server assigns an id.
    connected = false;
    closed = false;
    port = -1;
    connectionId = -1;
    }

    public HttpClientSocket() {
    }

    /**
     * Creates a new connected socket for the given host name.
     * @param urlHost the host where the socket is intended to connect to.
     * @param hostPort host port
     * @throws IOException if socket is unable to be opened
     */
    public HttpClientSocket(String urlHost, int hostPort) throws IOException {
        this(InetAddress.getByName(urlHost), hostPort);
    }

    /**
     *  Creates a new connected socket.
     *  @param address inet address
     *  @param port the port number
     *  @exception java.io.IOException if socket is unable to be opened
     */
    public HttpClientSocket(InetAddress address, int port)
        throws IOException {
    this.address   = address;
    this.port      = port;
    this.locationSet = true;

    this.connect();
    }

    /**
     *  Closes the current socket. If it has been connected, the reader
     *  thread is interrupted and the input and output streams are closed;
     *  closing the output stream sends a close request to the server, whose
     *  answer to the reader's pending request ends the reader.
     *  @throws IOException io error
     */
    public void close() throws IOException {
    // Clearing connected first turns a second close into a no-op. Closing the output stream sets
    // closed, which the reader loop checks.
    if (connected) {
            connected = false;
    readerThread.interrupt();
    inputStream.close();
    outputStream.close();
        }
    }

    /**
     *  Connects a non-connected socket. A new connection request is sent to
     *  the server, which returns the id of the connection. This method only
     *  works if no connection has been made before, otherwise an
     *  "Already connected!" error will be thrown. <BR>
     *  @exception java.io.IOException if couldn't connect to the server
     */
    public void connect() throws IOException {
    // checks whether the socket have been connected before - if so,
    // throws an IllegalStateException
    if (connected)
        throw new IllegalStateException(prAccessor.getString("STR004"));

    /*
     * Sends a new connection request to the server, through
     * HTTP protocol.
     */
       HTTPConnection connection = new HTTPConnection(address.getHostAddress(), port);
       HTTPResponse serverResponse;
       try {
           serverResponse = connection.Post(this.NEW_CONNECTION_URI,
               this.tsocketHeaders, this.tsocketData);
           // A non-OK status, or a ConnectionId header that is not a number, becomes IOException
           // with STR001, and connected stays false.
           if (serverResponse.getStatusCode() != HttpURLConnection.HTTP_OK)
               throw new IOException(prAccessor.getString("STR001"));
           this.connectionId = serverResponse.getHeaderAsInt("ConnectionId");
           this.connected = true;
       } catch (ModuleException me) {
           // HTTPClient module errors become an unchecked RuntimeException, not an IOException.
           throw new RuntimeException(me.getMessage());
       } catch (NumberFormatException nfe) {
           throw new IOException(prAccessor.getString("STR001"));
       }

       /*
        * Build the server socket input and output streams.
        */
       this.outputStream = new TunnelOutputStream(this, this, this.connectionId);
       this.inputStream = new TunnelInputStream(this);

       /*
        * Creates the reader thread; it is started on demand by the input stream.
        */
       this.readerThread = new Thread(this);
    }

    /**
     * Retrieves the TCP connection host address.
     *  @return host address
     */
    public InetAddress getInetAddress() {
    return address;
    }

    /**
     *  Retrieves the socket's input stream.
     *  @return socket's input stream
     */
    public InputStream getInputStream() {
    return inputStream;
    }

    /**
     *  Retrieves the socket's output stream.
     *  @return socket's output stream
     */
    public OutputStream getOutputStream() {
    return outputStream;
    }

    /**
     *  Retrieves the socket's port number.
     *  @return the port number
     */
    public int getPort() {
    return port;
    }

    /**
     * Checks if the readerThread is still running.
     *
     * @return true if the readerThread is alive
     */
    boolean isReaderAlive() {
    return this.readerThread.isAlive();
    }

    /**
     * Runs the reader method within the data-request thread.
     * The method finishes when the socket has been closed or the
     * server answers with a non-OK status, which ends the input stream.
     */
    public void run() {
        byte[] streamBuffer;
        NVPair[] data = new NVPair[1];
        data[0] = new NVPair("ConnectionId", String.valueOf(connectionId));
        // Polling uses a connection of its own, apart from the one used for data posts and close.
        HTTPConnection connection = new HTTPConnection(address.getHostAddress(), port);
        HTTPResponse serverResponse;
        /*
        * Requests new data from the server, passing the connection id as
        * parameter. Received data is queued into the input stream; an I/O
        * error is retried, and SEND_ATTEMPTS of them in a row end the stream.<br>
        */
       int failures = 0;
       // TunnelOutputStream.close sets closed, and the loop checks it only between requests.
       while(closed == false) {
           try{
               serverResponse = connection.Post(this.REQUEST_DATA_URI, this.tsocketHeaders, data);
               if(serverResponse.getStatusCode() != HttpURLConnection.HTTP_OK) {
                   // The marker lets data queued earlier still be read before the input returns
                   // -1.
                   inputStream.addStream(new EndMarkerStream());
                   break;
               }
               streamBuffer = serverResponse.getData();
               // Success resets the count, so only consecutive I/O errors end the input.
               failures = 0;
           } catch(ModuleException me) {
               throw new RuntimeException(me.getMessage());
           } catch (IOException ioe) {
               // With SEND_ATTEMPTS 2, the first error in a row is retried at once and the second
               // queues an end marker.
               if (++failures < SEND_ATTEMPTS)
                   continue;
               inputStream.addStream(new EndMarkerStream());
               break;
           }
           // Empty responses queue nothing.
           if (streamBuffer != null && streamBuffer.length > 0)
               inputStream.addStream(new ByteArrayInputStream(streamBuffer));
       }
    }

    private HTTPConnection getOrCreateConnection() {
    // Created on first use, then reused for every data post and close request.
    if (httpConnection == null)
        httpConnection = new HTTPConnection(address.getHostAddress(), port);
    return httpConnection;
    }

    /**
     * Sends a close request for this connection to the server socket.
     * @exception java.io.IOException if the request cannot be sent
     */
    private void postCloseRequest() throws IOException {
    HTTPConnection connection = this.getOrCreateConnection();
    NVPair[] data = new NVPair[2];
    HTTPResponse serverResponse;
    this.outputStream = new HttpOutputStream();
    data[0] = new NVPair("ConnectionId", String.valueOf(this.connectionId));
    data[1] = new NVPair("Connection", "close");

    /*
     * Simply closes the far side connection.
     */
    try {
        serverResponse = connection.Post(
            this.CLOSE_CONNECTION_URI, (NVPair[]) null, data);
    } catch (ModuleException me) {
        throw new RuntimeException(me.getMessage());
    }
    }

    /**
     * Sets the address and port values. If the location is already set
     * through methods/constructors, then an error will be thrown (only
     * works if the socket was previously created without informing the
     * server host and port).
     * @param address inet address
     * @param port the port number
     */
    public final void setLocation(InetAddress address, int port) {
    if (locationSet)
        throw new IllegalStateException(prAccessor.getString("STR002"));
    this.address = address;
        this.port = port;
    locationSet = true;
    }

    /**
     * This method starts the reader thread if it is not started yet.
     */
   void startReader() {
       // A thread can start only once. A reader that has ended is not restarted, and isReaderAlive
       // then reports false.
       if (readerThread.getState() == Thread.State.NEW)
           readerThread.start();
   }
   
   /**
    * This method is to mimic the function of the Socket.isClosed().  It allows package 
    * access to reveal the state of the 'closed' field.
    */
   static boolean isSocketClosed(HttpClientSocket hcs) {
       return(hcs.closed);
   }

   /**
    * Used to allow access to the TunnelOutputStream class to call the private method
    * postCloseRequest().
    */
   static void postCloseOf(HttpClientSocket hcs) throws IOException {
       hcs.postCloseRequest();
   }
   
   /**
    * This method allows TunnelOutputStream to set the private 'closed' variable.
    */
   static void setSocketClosed(HttpClientSocket hcs, boolean flag) {
       hcs.closed = flag;
   }
   
   /**
    * TunnelOutputStream needed access to a method that creates a new HTTPConnection or
    * returns a reference to an existing object if the HTTPConnection was previously 
    * created (lazy initialization.)
    */
   static HTTPConnection getConnectionOf(HttpClientSocket hcs) {
       return(hcs.getOrCreateConnection());
   }
}
