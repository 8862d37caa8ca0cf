package progress.message.zclient;

import progress.message.client.ENotConnected;
import progress.message.client.ETimeout;
import progress.message.util.IndexedListT;
import progress.message.util.ListNode;

/**
  * Outbound buffers and flow control of a client sender. Holds the
  * outbound queue, the messages still waiting for acknowledgement
  * and the limiters for both, and blocks sending threads until
  * messages of their priority may be enqueued.
  */
class ClientSenderBuffers implements IQuencher
{
    /**
     * Associated connection
     */
    public Connection m_connection;

    /**
     * Parent sender
     */
    public ClientSender m_parent;

    /**
     * Private Buffer
     */
    public SenderBuffer m_buf;

    /**
     * Private buffers data output stream
     */
    public FlexDataOutputStream m_bufdos;

    /**
     * The minimum priority that we are allowed to enqueue
     * a message at without blocking.
     * Any time we change this we must notify all the threads
     * waiting to enqueue messages.
     */
    public int m_minReceivePriority;

    /**
     * The minimum priority that we are allowed to enqueue a
     * guaranteed message at without blocking.
     * Any time we change this we must notify all the threads
     * waiting to enqueue messages.
     */
    public int m_minGuarReceivePriority;

    /**
     * The minimum send priority.
     */
    public int m_minSendPriority;

    /**
     * The outbound priority queue.
     */
    private OutQueue outQueue;

    /**
     * The limiter for the outbound queue above.
     */
    private PrioQueueLimiter prioLimiter;


    /**
     * The limiter for the messages that are waiting for acknowledgement.
     */
    public PrioQueueLimiter m_pendingQmsgsLimiter;
    /**
     * Messages that have been sent out but not yet acknowledged,
     * keyed by tracking number.
     */
    public IndexedListT m_pendingQmsgs;

    /**
     * Shares outQueue, prioLimiter, m_pendingQmsgs and m_pendingQmsgsLimiter with this object, so
     * ack and getPrioLimiter act on the same instances.
     */
    public PayloadSenderQueue m_senderQueue;

    //----------------------------------------------------------------
    // ClientSenderBuffers Methods
    //----------------------------------------------------------------

    /**
     * ClientSenderBuffers constructor.
     */
    ClientSenderBuffers(Connection conn, ClientSender parent)
    {
	m_connection =  conn;
	m_parent = parent;
	m_buf = new SenderBuffer();
	m_bufdos = new FlexDataOutputStream(null);

	// outbound queues
	outQueue = new OutQueue(13);

	m_pendingQmsgs = new IndexedListT();
	// Quenched by this object, so changes land in m_minReceivePriority and throttle all sends.
	prioLimiter =
	    new PrioQueueLimiter(
		   SessionConfig.OUTPUT_BUFFER_SIZE,
		   SessionConfig.MIN_BUFFER_SIZE_PER_USER_PRIORITY,
		   SessionConfig.PRIORITY_OUTPUT_BUFFER_SIZE,
		   this);

	// Quenched through GuaranteedQuencher, so backlog awaiting acknowledgement raises only
	// m_minGuarReceivePriority and throttles only guaranteed sends.
	m_pendingQmsgsLimiter =
	    new PrioQueueLimiter(
		   SessionConfig.OUTPUT_BUFFER_SIZE, 
		   SessionConfig.MIN_BUFFER_SIZE_PER_USER_PRIORITY, 
		   SessionConfig.PRIORITY_OUTPUT_BUFFER_SIZE,
		   new GuaranteedQuencher (this) ); 

	m_senderQueue = new PayloadSenderQueue(outQueue, 
					       prioLimiter, 
					       m_pendingQmsgs, 
					       m_pendingQmsgsLimiter);
    } // ClientSenderBuffers()

    /**
     * ack
     * remove message from m_pendingQmsgs and account for it on the
     * appropriate limiter, keeps things accurate.
     */
    public synchronized void ack(long trknum)
    {
        // An unknown or already acknowledged tracking number is ignored. Each message is therefore
        // debited from the limiter at most once.
        ListNode wn = m_pendingQmsgs.remove(trknum);
        if (wn != null)
	{
            // if the message was found
            // then account for it
            PayloadWrapper w = (PayloadWrapper)wn.obj;
            m_pendingQmsgsLimiter.add( -w.getLength(), w.getPriority());
	}
    } // ack()

  /**
   * Provide a package accessor to the prio limiter object.
  * @return the prioqueue limiter.
  */
  PrioQueueLimiter getPrioLimiter()
  {
    return prioLimiter;
  }

    /**
     * nack
     * passes the nack on to the sender queue.
     */
    public synchronized void nack(long trknum)
    {
	// Exceptions from the sender queue are swallowed, so the caller never learns that a nack
	// failed.
	try
	{
	    m_senderQueue.nack(trknum);
	}
	catch (Exception err)
	{
	    // Really what to do ?!?
	}
        
    } // nack 

    public synchronized void onBlock(String subj, boolean guaranteed)
    {
	try
	{
	    m_senderQueue.onBlock(subj, guaranteed);
	}
	catch (Exception err)
	{
	    // Really what to do ?!?
	}
    } // onBlock();

    public synchronized void onResumeBegin(String subj, boolean guaranteed)
    {
	// Unlike onBlock, exceptions here propagate to the caller.
	m_senderQueue.onResumeBegin(subj, guaranteed);
    } // onResumeBegin();

    public synchronized void onResumeComplete(String subj, boolean guaranteed)
    {
	m_senderQueue.onResumeComplete(subj, guaranteed);
    } // onResumeComplete();

    /** Method to set the minimum receive priority
     */
    public synchronized void setMinEnqueuePriority(int prio)
    {
	// Remember the new minimum priority and notify all threads
	m_minReceivePriority = prio;
	// Wakes every waitForBufferSpace loop so it can re-check its priority against the new
	// threshold.
	notifyAll();
    }

    public synchronized void setMinGuarEnqueuePriority(int prio)
    {
	// Remember the new minimum priority and notify all threads
	m_minGuarReceivePriority = prio;
	notifyAll();
    }

    public synchronized void setMinSendPriority(int prio)
    {
	// No notifyAll, because no wait in this class depends on the send priority.
	m_minSendPriority = prio;
    }


    /*------------------------------------------------------------*/
    /* Waiting for space to be opened in the send buffer          */
    /*------------------------------------------------------------*/
    /** Method to wait until a message of the given priority may be enqueued.
    */
    public synchronized void waitForBufferSpace(byte priority)
	 throws ENotConnected, InterruptedException
    {
	// Wait until there is room or the dropped has occurred or the thread is terminated
	waitForBufferSpace(priority, false);
    }

    /** Method to wait until a message of the given priority may be enqueued or timeout
    */
    public synchronized void waitForBufferSpace(byte priority, long timeout)
	 throws ENotConnected, ETimeout, InterruptedException
    {
	// If the priority is high enough the just return immediately
	if (priority >= m_minReceivePriority)
	    return;

	// Otherwise check for connection drop
	if (m_parent.getConnDropped() == true)
	     throw new ENotConnected();

	// The timeout is in milliseconds. Example: a timeout of 500 at time 1000 gives endTime 1500; a
	// wakeup at 1200 waits the remaining 300. A timeout of zero or less throws ETimeout without
	// waiting. A value near Long.MAX_VALUE overflows endTime and also times out at once.
	long currTime = System.currentTimeMillis();
	long endTime = currTime + timeout;

	// Wait until there is room or the dropped has occurred or
	// the thread is terminated
	while (currTime < endTime)
	{
	    wait(endTime - currTime);

	    // This variant checks only the ordinary threshold, never the guaranteed one.
	    if (priority >= m_minReceivePriority)
		return;

	    if (m_parent.getConnDropped() == true)
	        throw new ENotConnected();

	    currTime = System.currentTimeMillis();
	}
	throw new ETimeout();
    } /* waitForBufferSpace(byte, long) */

    /** Method to wait until a message of the given priority and guarantee may be enqueued
    */
    public synchronized void waitForBufferSpace(byte priority, boolean guaranteed)
	 throws ENotConnected, InterruptedException
    {
	// If the priority is high enough the just return immediately
	if (priority >= m_minReceivePriority)
	    if (!guaranteed || priority >= m_minGuarReceivePriority)
	        return;

	// Otherwise check for connection drop
	if (m_parent.getConnDropped() == true)
	     throw new ENotConnected();

	// Wait until there is room or the dropped has occurred or
	// the thread is terminated
	do
	{
	    // Waits at least once. The connection drop is re-checked after every wakeup, before the
	    // thresholds are re-tested.
	    wait();

	    if (m_parent.getConnDropped() == true)
	        throw new ENotConnected();
	} while (priority < m_minReceivePriority ||
			(guaranteed && 
			 priority < m_minGuarReceivePriority));
    } /* waitForBufferSpace(byte, boolean) */
}
