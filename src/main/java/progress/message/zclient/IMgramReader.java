package progress.message.zclient;

/**
 * The reader of a connection's mgrams. It is told when a blocking read starts (the time in
 * milliseconds) and when it ends (0).
 */
public interface IMgramReader
{
    /**
     * A nonzero value marks a blocking read in progress; 0 marks none.
     */
    public void setInactive(long timeMillis);
}
