package progress.message.zclient;

/**
 * Told by a PrioQueueLimiter the lowest priority that may still be enqueued.
 */
public interface IQuencher
{
    /**
     * Priorities below prio are the ones no longer to be enqueued.
     */
    public void setMinEnqueuePriority(int prio);
}
