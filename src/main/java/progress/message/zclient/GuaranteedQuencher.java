package progress.message.zclient;

/**
 * Routes a limiter's priority changes to the guaranteed threshold of ClientSenderBuffers. The
 * ordinary enqueue threshold is left unchanged.
 */
final class GuaranteedQuencher
implements IQuencher
{   
  private final ClientSenderBuffers target;
        
  /** Creates a quencher for the guaranteed priority of the given buffers. */

  GuaranteedQuencher(ClientSenderBuffers target)
  {
      this.target = target;

  } /* GuaranteedQuencher(ClientSenderBuffers) */

  /**
   * Sets the minimum enqueue priority. This method passes the
   * priority on as the minimum guaranteed enqueue priority of
   * the associated <code>ClientSenderBuffers</code>.
   *
   * @param priority the new minimum enqueue priority to set.
   */
  public void setMinEnqueuePriority(int priority)
  {
    target.setMinGuarEnqueuePriority(priority);
  }
}
