package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ENotConnected;
import progress.message.client.ETimeout;

/**
 * A frame sent with a tracking number, waiting for the broker's ACK. The status is RUNNING until
 * the ACK (or ping reply) with that tracking number arrives, then the ACK's error code: 0 for
 * success or one of the negative Job codes. A dropped connection ends it with
 * ERROR_CONNECTION_DROPPED, which join turns into ENotConnected.
 */
public class Publication extends Job
{
    /**
     * @param envelope the envelope published, null for a ping
     */
    public Publication(Connection connection, Envelope envelope)
    {
        // RUNNING from construction; start and suspend do nothing.
        status = RUNNING;
    }

    /**
     * Stops waiting for the ACK; the publication ends as an error.
     */
    public void cancel()
    {
        // ERROR, not ERROR_CONNECTION_DROPPED, so join does not turn a cancel into ENotConnected.
        setStatus(ERROR);
    }

    public void start()
    {
    }

    public void suspend()
    {
    }

    public synchronized void join() throws EInterrupted, EGeneralException
    {
        super.join();
        // Checked once super.join returns; here only a dropped connection becomes an exception.
        if (status == ERROR_CONNECTION_DROPPED)
            throw new ENotConnected();
    }

    synchronized void joinMillis(long millis) throws EInterrupted, EGeneralException, ETimeout
    {
        super.joinMillis(millis);
        // Same check as join, after the wait with a time limit.
        if (status == ERROR_CONNECTION_DROPPED)
            throw new ENotConnected();
    }
}
