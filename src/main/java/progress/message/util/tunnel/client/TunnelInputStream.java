package progress.message.util.tunnel.client;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is a input stream wrapper, that allows the
 * streams to be replaced internally by the particular
 * socket implementation... while not interruting the
 * execution of the current thread (that has hang waiting
 * for more data).<br>
 */
class TunnelInputStream
    extends InputStream {

    /**
     * Indicates whether the stream has been closed or not.
     */
    private boolean open;
    /**
     * The queue that contais the stream sets sent by the servlet.
     */
    private SafeQueue queue;
    /**
     * Null between streams until the next one is taken from the queue.
     */
    private InputStream currentStream;
    private int streamIndex;

    /*
     * The reference to the outside object (HttpClientSocket)
     * that will start up the reader thread
     */
    private HttpClientSocket socket;

    {
    queue = new SafeQueue();
    // The constructor sets this true; once cleared it never becomes true again.
    open = false;
    }

    TunnelInputStream(HttpClientSocket sck) {
    open = true;
    this.socket = sck;
    }

    /**
     * This returns an estimate of the number of bytes
     * that can be read without blocking by the next
     * invocation of read().<br>
     * If no stream is currently being read, 0 is returned
     * without waiting for new data.
     * @return int 0 or the number of bytes available in
     * the current stream
     * @exception IOException on an I/O error of the current stream
     */
    public int available()
        throws IOException {
    // Passes false, so this never starts the reader or waits. It returns 0 even when data is
    // queued but not yet current.
    InputStream stream = getCurrentStream(false);

    if (stream == null) return 0;

    return stream.available();
    }

    /**
     * This method will set the open flag to false, in order
     * to make the 'getCurrentStream' method thread stop trying
     * to grab new input streams. It will also close the 
     * current stream (if available) and all the remaining
     * streams not closed yet, and queue an end marker that
     * ends a read waiting for the next stream.
     */
    public void close() throws IOException {
    InputStream s;

    // Cleared first so addStream closes streams arriving during or after close instead of queueing
    // them.
    open = false;
    if (currentStream != null)
        currentStream.close();
    while((s = (InputStream) queue.removeNonBlocking()) != null)
        s.close();
    // Wakes a thread blocked in queue.remove, which then sees the marker and returns -1.
    queue.add(new EndMarkerStream());
    }

    private InputStream getCurrentStream(boolean block)
        throws IOException {
    if (!open) return null;
    if (currentStream != null) return currentStream;

    if (block == true) {
            // Ensure the reader-thread is running
            this.socket.startReader();

            // Fails only when the reader has ended and left nothing queued. A reader that ends
            // normally queues an end marker first.
            if (this.socket.isReaderAlive() == false && queue.isEmpty()) {
                this.socket.close();
                throw new IOException("Cannot reconnect to the broker host");
            }
            /* If no stream is available, wait for it to become available.
             * Eventually, the queue will return either an End marker, or
             * a real stream. If the returned element is a stream, then the
             * value will be returned. If the returned element is an End mark,
             * then this stream is closed and null is returned.
             */
            currentStream = (InputStream) queue.remove();
            if (currentStream instanceof EndMarkerStream) {
                open = false;

                // Drains anything queued after the marker and queues a new marker for other
                // waiting readers.
                close();
                return null;
            }
            // A null item is skipped by taking from the queue again.
            if (currentStream == null)
                return getCurrentStream(block);
            else return currentStream;
        } else return null;
    }

    /**
     * Adds a new stream to be internally accessed through
     * the read method.
     * @param st the new stream to be set
     */
    protected synchronized void addStream(InputStream st) {
        // After close, streams still delivered by the reader are closed and dropped.
        if (!open) {
            try {
                st.close();
            } catch(IOException ioe) {
            }
            return;
        }
    queue.add(st);
    }

    /**
     * Reads the next byte of data from the stream.
     * @return int the byte read, or -1 at the end of the stream
     */
    public int read()
        throws IOException {
    byte[] bux = new byte[1];
        switch(read(bux, 0, 1)){
            // Masked so that a 0xFF byte returns 255, not -1.
            case 1:return bux[0] & 0xFF;
            default:return -1;
        }
    }

    /**
     * Reads into the whole buffer.<br>
     * This implementation is based on the read(byte[], int, int) method,
     * that handles all the stream swaps (from readers),
     * and return -1 (end of stream) when the socket has
     * been actually closed.<br>
     * @param bux the buffer to read the data to
     * @return int the number of bytes read, or -1
     */
    public int read(byte[] bux)
        throws IOException {
    return read(bux, 0, bux.length);
    }

    /**
     * Reads a certain number of bytes into an array, starting at
     * a given offset into the array.
     * @param bux the buffer to read the data to
     * @param offset the buffer offset to read the bytes to
     * @param length the maximum number of bytes to read
     * @return int the return value is the number of bytes actually read.
     */
    public int read(byte[] bux, int offset, int length) throws IOException {
    if (!open) return -1;

    if (getCurrentStream(true) == null) return -1;

        int returnValue = currentStream.read(bux, offset, length);

        // An exhausted stream is closed and reading moves to the next queued one, so one call
        // never returns bytes from two streams.
        if (returnValue == -1) {
            currentStream.close();
            currentStream = null;
            return read(bux, offset, length);
        }
        return returnValue;
    }

    /**
     * Puts an end-stream marker into the queue; the data queued before
     * it is still read, then the stream ends.
     */
    synchronized void addEndMarker()
    throws IOException {
    // Unlike addStream, this queues even after close.
    this.queue.add(new EndMarkerStream());
    }
}
