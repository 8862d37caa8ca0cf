package progress.message.util.tunnel.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;

/**
 *  The server side of a connection tunnelled through HTTP requests.
 *  Bytes the client posts are read from the input stream; bytes written
 *  to the output stream are handed to the client in the answers to its
 *  data requests. Closing it ends both streams; bytes already written
 *  still reach the client.<br>
 */
public final class HttpConnectionSocket extends Socket {

    /**
     * The bytes that came from the client, and the bytes waiting to go to it.
     */
    private final Pipe in = new Pipe();
    private final Pipe out = new Pipe();

    /**
     * The address and port the client's new connection request came from.
     */
    private final InetAddress address;
    private final int port;

    /**
     * The sequence number the next segment posted by the client carries.
     */
    private int nextSequence;

    private final InputStream inputStream = new InputStream() {
        public int read() throws IOException {
            byte[] b = new byte[1];
            // Masked to 0 to 255, so a 0xFF byte is not taken for -1, the end of stream.
            return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            // A timeout of 0 waits until bytes come or the pipe closes. So a read with len > 0
            // returns at least one byte, or -1.
            byte[] data = in.take(len, 0);
            if (data == null) return -1;
            System.arraycopy(data, 0, b, off, data.length);
            return data.length;
        }
    };

    private final OutputStream outputStream = new OutputStream() {
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            // Writes fail once closed; bytes already in the pipe still go out through poll.
            if (!out.put(b, off, len))
                throw new SocketException("Socket closed");
        }
    };

    HttpConnectionSocket(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    /**
     *  Takes a segment posted by the client. A segment already taken
     *  (posted again after an error) is dropped.
     *  @return false if the connection is closed
     */
    synchronized boolean received(int sequence, byte[] data) {
        // A resent segment is answered as taken. A higher number is accepted at once, and
        // nextSequence moves past it.
        if (sequence < nextSequence) return true;
        nextSequence = sequence + 1;
        return in.put(data, 0, data.length);
    }

    /**
     *  Waits up to timeout ms for bytes to send to the client.
     *  @return the bytes written so far (maybe none), or null when the
     *  connection is closed and all its bytes have been sent
     */
    byte[] poll(long timeout) throws InterruptedIOException {
        // The whole backlog goes out in one answer.
        return out.take(Integer.MAX_VALUE, timeout);
    }

    public void close() {
        // Readers get -1 once the incoming bytes are drained; poll hands out the remaining
        // outgoing bytes, then null.
        in.close();
        out.close();
    }

    public InetAddress getInetAddress() {
        return address;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public int getPort() {
        return port;
    }

    /**
     * Bytes passed from one thread to another, in order. Once closed it
     * takes no more bytes, and hands out the ones it holds before the end.
     */
    private static final class Pipe {
        private final LinkedList chunks = new LinkedList();
        private int headPos;
        private boolean closed;

        synchronized boolean put(byte[] b, int off, int len) {
            // Nothing is taken after close. An empty write adds no chunk and wakes nobody.
            if (closed) return false;
            if (len > 0) {
                // The bytes are copied, so the caller may reuse its array.
                byte[] chunk = new byte[len];
                System.arraycopy(b, off, chunk, 0, len);
                chunks.add(chunk);
                notifyAll();
            }
            return true;
        }

        /**
         * Takes at most max bytes, waiting for some up to timeout ms
         * (0 waits until bytes come or the pipe closes).
         * @return the bytes, an empty array if none came in time, or
         * null at the end
         */
        synchronized byte[] take(int max, long timeout) throws InterruptedIOException {
            try {
                // With a timeout, one wait ends it, whether woken or timed out. With 0, the loop
                // waits until bytes come or the pipe closes.
                while (chunks.isEmpty() && !closed) {
                    wait(timeout);
                    if (timeout > 0) break;
                }
            } catch (InterruptedException ie) {
                throw new InterruptedIOException();
            }
            // Empty and closed means the end; empty and open means the timeout ran out.
            if (chunks.isEmpty()) return closed ? null : new byte[0];

            ByteArrayOutputStream taken = new ByteArrayOutputStream();
            while (!chunks.isEmpty() && taken.size() < max) {
                byte[] head = (byte[]) chunks.getFirst();
                // headPos counts what was already taken from the first chunk. For example, chunks
                // of 10 and 5 with max 12 give all 10 plus 2, leaving headPos 2.
                int n = Math.min(max - taken.size(), head.length - headPos);
                taken.write(head, headPos, n);
                headPos += n;
                if (headPos == head.length) {
                    chunks.removeFirst();
                    headPos = 0;
                }
            }
            return taken.toByteArray();
        }

        synchronized void close() {
            // Wakes waiting takers so they see the close.
            closed = true;
            notifyAll();
        }
    }
}
