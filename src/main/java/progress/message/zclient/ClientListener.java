package progress.message.zclient;

import java.io.IOException;

import progress.message.client.EIntegrityCompromised;

/**
 * The receive thread of a connection: reads one frame after another from the socket and hands
 * each to the connection. When the stream ends or breaks, the connection is told it dropped,
 * which does nothing after a disconnect.
 */
final class ClientListener extends Listener implements IMgramReader
{
    private Connection connection;

    ClientListener(Connection connection) throws IOException
    {
        super("ClientListener", connection);
        this.connection = connection;
        // The socket must already be open, since its input stream is taken here.
        buffer = new MgramBuffer(connection.getSocket().getInputStream());
        // Daemon, so the receive thread never keeps the JVM running.
        setDaemon(true);
    }

    /**
     * Reads the next frame. Used directly by the handshake, before the thread starts.
     */
    Mgram readMgram() throws IOException, EMgramFormatError, EIntegrityCompromised
    {
        return new Mgram(buffer, connection.getSecurityContext(), null, this);
    }

    public void threadMain()
    {
        try
        {
            // Only an exception ends the loop, whether from reading, a closed stream or
            // handleMgram.
            while (true)
                connection.handleMgram(readMgram());
        }
        catch (Exception e)
        {
            if (DEBUG)
                debug("stopped: " + e);
        }
        finally
        {
            // Runs however the loop ends, so every stopped listener reports the drop exactly once.
            connection.notifyDropped(Job.ERROR_CONNECTION_DROPPED, 0);
        }
    }

    /**
     * A broker that stops answering is found by the ping thread, not by the time spent waiting
     * here.
     */
    public void setInactive(long timeMillis)
    {
    }

    void setPingState(boolean on)
    {
    }
}
