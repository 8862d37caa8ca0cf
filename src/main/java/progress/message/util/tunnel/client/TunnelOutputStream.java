package progress.message.util.tunnel.client;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * This class represents the output local stream used by the
 * HttpClientSocket. Written bytes are buffered locally and posted
 * to the server when the stream is flushed. No one can write to the
 * stream once the owning socket is closed.<br><br>
 *
 * The stream has access to the socket closed/opened flag, so it
 * refuses to work once the socket is closed, and marks the socket
 * closed when the stream itself is closed.
 */

class TunnelOutputStream extends OutputStream {

    /**
     * The socket whose closed flag is checked and set by this stream.
     */
    private final HttpClientSocket owner;

    /**
     * The socket used to obtain the HTTP connection and to send the
     * close request.
     */
    private HttpClientSocket connectionSocket;

    /**
     * This variable is responsible for storing the bytes written by
     * the user, so they can be later transmited ot the other side
     * on flush. The buffer is created on the first write and
     * reset after each successful post.
     */
    private ByteArrayOutputStream buffer;

    /**
     * Sequence number sent with each posted segment, so the server
     * can keep the segments in order.
     */
    private int sequenceNumber;

    /**
     * The connection id corresponding to the current TunnelOutput
     * stream. This variable is set upon creation.
     */
    private int connectionId;

    /**
     * buffer used by single byte write
     */
    private byte[] singleByte;

    /**
     * Creates the output stream of a connection of the given socket.<br>
     *
     */
    TunnelOutputStream(
        HttpClientSocket ownerSocket,
        HttpClientSocket connectionSocket,
        int connectionId) {
    owner = ownerSocket;
    this.connectionSocket = connectionSocket;
        this.connectionId = connectionId;
    }

    /**
     * Closes the current stream. Buffered data is flushed first, then
     * a close request is sent and the socket is marked closed.
     */
    public void close() throws IOException {
        // A second close fails with STR003. The flush must come before the flag is set, because
        // flush refuses to run once the socket is closed.
        if (HttpClientSocket.isSocketClosed(owner))
            throw new IOException(prAccessor.getString("STR003"));
        this.flush();
        HttpClientSocket.postCloseOf(connectionSocket);
        
        // Besides blocking further writes, this ends the socket's reader loop.
        HttpClientSocket.setSocketClosed(owner, true);
    }

    /**
     * Closes the stream and then runs the inherited finalization.
     */
    protected void closeAndFinalize() throws Throwable {
    this.close();
    super.finalize();
    }

    /**
     * Causes all the data written into the stream so far to be transmitted
     * to the remote side even if the buffer isn't full.
     */
    public synchronized void flush() throws IOException {
        int safety = 0; // prevent infinite loop on serious problems

        if (HttpClientSocket.isSocketClosed(owner))
            throw new IOException(prAccessor.getString("STR003"));
        // Nothing written yet means no request. After the first write the buffer stays, so a flush
        // with no new bytes still posts an empty segment and advances the sequence number.
        if (buffer == null) return;

        // Neither call has any effect on a ByteArrayOutputStream, and the buffer stays usable.
        buffer.flush();
        buffer.close();

        // tries to send the buffered data until it succeed
        while (true) {
            try {
                postBufferedData();
                break;
            } catch (ModuleException me) {
                throw new RuntimeException(me.getMessage());
            } catch (SocketException se) {
                // Only SocketException is retried, up to SEND_ATTEMPTS tries in all. Other
                // IOExceptions pass up at once and leave the data buffered.
                safety++;
                if (safety == HttpClientSocket.SEND_ATTEMPTS)
                    throw se;
            }
        }
    }

    private synchronized void postBufferedData()
        throws IOException, ModuleException {
    HTTPConnection      connection = HttpClientSocket.getConnectionOf(connectionSocket);
    HttpOutputStream    newHttpStream;
    HTTPResponse        serverResponse;
    NVPair[]            data   = new NVPair[2];
    // The content length is fixed from the buffer size before the post, so exactly buffer.size()
    // bytes must follow.
    newHttpStream = new HttpOutputStream(buffer.size());
        data[0] = new NVPair("ConnectionId", String.valueOf(connectionId));
        data[1] = new NVPair("SequenceNumber", String.valueOf(sequenceNumber));

        serverResponse =
            connection.Post(HttpClientSocket.EXISTING_CONNECTION_URI,
            newHttpStream,
            data);
    // The body is written after Post returns, and closing the stream completes the request.
    buffer.writeTo(newHttpStream);
    newHttpStream.close();

    // read data to complete the server response process - can't do any
    // error checking here, since if the server sends an exception, it
    // would be sent later
    serverResponse.getData();
        
    // Reset and increment happen only after a successful post, so a retry resends the same bytes
    // with the same sequence number.
    buffer.reset();
    sequenceNumber++;
    }

    /**
     * Writes a single byte to the stream.
     * @param b the byte to be written
     */
    public void write(int b) throws IOException {
    // checking to make the single byte buffer
    if (singleByte == null)
        singleByte = new byte[1];
    // One array is reused for every single-byte write.
    singleByte[0] = (byte)b;
        write(singleByte, 0, 1);
    }

    /**
     * This method calls the 'write(byte[], int, int)' method internally,
     * using offset zero and the length of the array.<br>
     *
     * @param byts the byte array to be written (sent to the remote host)
     */
    public void write(byte[] byts) throws IOException {
    write(byts, 0, byts.length);
    }

    /**
     * Writes 'length' bytes of the array to the stream, starting at offset 'off'.<br>
     * The buffer holds the data in memory until the flush method is invoked.
     * @param off offset within the array being written
     * @param length length of the array to be written
     */
    public synchronized void write(byte[] array, int off, int length)
        throws IOException {
    if (HttpClientSocket.isSocketClosed(owner))
        throw new IOException(prAccessor.getString("STR003"));

    // Starts at 4096 bytes and grows, and nothing is sent until flush. A zero or negative length
    // writes nothing.
    if (buffer == null)
        buffer = new ByteArrayOutputStream(4096);

    // if any data left to send, writes it to the byte[].
    if (length > 0)
        buffer.write(array, off, length);
    }
}
