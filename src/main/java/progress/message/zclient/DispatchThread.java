package progress.message.zclient;

/**
 * The <code>DispatchThread</code> repeatedly lets its
 * <code>MessageHandler</code> process the next work item
 * until the thread is interrupted.
 */
final class DispatchThread extends DebugThread 
{
    private MessageHandler messageHandler;
    /**
     * Passed to doNextWorkItem on every iteration.
     */
    int workerId;

    
    /**
     * Create a dispatch worker thread for a MessageHandler
     * @param handler The MessageHandler whose work items are processed
     * @param wid The id of the worker thread
     * @param pid Text appended to the thread name
     */
    public DispatchThread(MessageHandler handler, int wid, String pid)
    {
	// The thread name carries the worker id and pid, for example "SessionMessageProcessor 2: abc".
	super("SessionMessageProcessor " + wid + ": " + pid);
	messageHandler = handler;
	workerId = wid; 
    } /* DispatchThread() */
    
    
    public void threadMain()
    {
	if (DEBUG)
	    debug("starting");
	
	if (SessionConfig.DEBUG)
	{
	    System.out.println("handler = " + messageHandler);
	    System.out.println("message box = " + messageHandler.getQueue());
	}

	try
	{
	    // The only normal exit is an InterruptedException from doNextWorkItem. Any other exception
	    // ends the thread by propagating out of threadMain.
	    while (true) 
	    {
		messageHandler.doNextWorkItem(workerId);

		// give other threads a chance to run
		Thread.yield(); 

            } /* while() */
	} /* try */
	catch (InterruptedException ex)
	{
	} /* catch */

    } /* threadMain() */

} /* DispatchThread */
