package progress.message.util.tunnel.client;

import java.io.InputStream;

/**
 * A Stream used to fill in the queue, in order to
 * keep processes that currently hang from the queue
 * from hanging.<br>
 * When the stream is added to the queue of TunnelInputStream,
 * it will make a thread that is currently (or 
 * immediately after the connection is closed) 
 * read from the stream return -1 (end of the stream
 * reached) from the read() method.<br>
 */

class EndMarkerStream extends InputStream {

    public EndMarkerStream() {
    }

    /**
     * Ends on the first read. TunnelInputStream ends the connection's input when it takes one of
     * these from its queue.
     */
    public int read() {
        return -1;
    }
}
