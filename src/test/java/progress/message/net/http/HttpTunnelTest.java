/*
 * Exercises the HTTP socket factory end to end within one process. setUp finds a free port, starts
 * an HTTP server socket on it, connects a client and accepts the server side. The tests then push
 * bytes both ways through send and receive. They check that closing either end lets the other side
 * read what was already written and then reach end of stream.
 */
package progress.message.net.http;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;

/**
 * The http transport: a client socket tunnelled through HTTP requests to the server's accepted
 * socket, used like a TCP connection.
 */
public class HttpTunnelTest {

    private ProgressSocket client;
    private ProgressSocket accepted;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system pick a free port; it is closed at once so the factory can bind
        // that same port.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        ProgressHttpSocketFactory factory = new ProgressHttpSocketFactory();
        ProgressServerSocket server = factory.createProgressServerSocket(null, port, 0, null);
        client = factory.createProgressSocket(null, "localhost", port);
        accepted = server.accept();
    }

    @Test(timeout = 20000)
    public void bytesGoBothWaysAndClientCloseEndsTheStream() throws Exception {
        // Two round trips show the tunnel carries more than one exchange. 9 and 8 are the byte
        // lengths of 'request N' and 'answer N'.
        for (int i = 0; i < 2; i++) {
            send(client, "request " + i);
            assertEquals("request " + i, receive(accepted, 9));
            send(accepted, "answer " + i);
            assertEquals("answer " + i, receive(client, 8));
        }
        // A one-element array lets the anonymous thread hand back its result. It starts at 0, so a
        // read that never returns fails the -1 check.
        final int[] read = {0};
        Thread reading = new Thread() {
            public void run() {
                try {
                    read[0] = client.getInputStream().read();
                } catch (Exception e) {
                }
            }
        };
        reading.start();
        // Gives the reading thread time to block before the close happens.
        Thread.sleep(300); // the read waits for data
        client.close();
        // Closing the client must end the server side's stream.
        assertEquals(-1, accepted.getInputStream().read());
        reading.join(5000);
        assertEquals(-1, read[0]); // the waiting read ends with the stream
    }

    @Test(timeout = 20000)
    public void serverCloseDeliversWhatWasWrittenThenEndsTheStream() throws Exception {
        send(accepted, "last words");
        accepted.close();
        assertEquals('l', client.getInputStream().read());
        // One byte is read first, then the pause lets the close reach the client. The rest of the
        // text must still arrive before end of stream.
        Thread.sleep(500); // the client learns of the close before it reads the rest
        assertEquals("ast words", receive(client, 9));
        assertEquals(-1, client.getInputStream().read());
    }

    private static void send(ProgressSocket socket, String text) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(text.getBytes("UTF-8"));
        out.flush();
    }

    private static String receive(ProgressSocket socket, int length) throws Exception {
        byte[] bytes = new byte[length];
        // readFully waits for exactly length bytes, since a single read may return fewer.
        new DataInputStream(socket.getInputStream()).readFully(bytes);
        return new String(bytes, "UTF-8");
    }
}
