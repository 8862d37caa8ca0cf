package progress.message.zclient;

final
class HandlerBinding
implements ISubjectMatchObject
{

    /**
     * The MessageHandler to which this mapping points
     */
    private MessageHandler messageHandler;

    /**
     * The IMessageHandler to which this mapping points
     */
    private IMessageHandler handler;

    /**
     * The queue to which envelopes for this binding will be delivered
     */
    private EnvelopeQueue messageBox;

    /**
     * Number of times this subscription involved in a successful subject match
     */
    private int matchCount;

    /** 
     * sequence number of last message enqueued from this binding
     */
    private int lastSequence;

    /**
     * Create a new binding between a MessageHandler and an IMessageHandler
     */
    HandlerBinding(MessageHandler messageHandler, IMessageHandler handler) 
    {
    	this.messageHandler = messageHandler;
    	this.handler = handler;
    	// The queue obtained here is used for every later delivery through this binding.
    	messageBox = messageHandler.getQueue();
    }

    /**
     * Prefix matches are ignored
     */
    public final void prefixMatch(SearchResults ignore) 
    {
    }

    /**
     * Decrease matchCount
     */
    int releaseMatch() 
    {
	// matchCount counts acquireMatch calls minus releaseMatch calls; it returns the new value so
	// callers can act when it reaches zero.
	return --matchCount;
    }

    /**
     * Don't keep track of subject table matches
     */
    public final void doneMatch(SearchResults ignore, boolean wasMatched) 
    {
	// empty
    }

    /**
     * Two mappings are equal if they have equal MessageHandlers
     * and equal IMessageHandlers
     */
    public boolean equals(Object obj)
    {
	if (!(obj instanceof HandlerBinding))
	    return false;
	else
	{
	    HandlerBinding map = (HandlerBinding)obj;
	    return map.messageHandler.equals(messageHandler)
    		  && map.handler.equals(handler);
	}
    }

    /**
     * Accessor for MessageHandler
     */
    MessageHandler getMessageHandler()
    {
	return messageHandler;
    }

    /**
     * Accessor for IMessageHandler
     */
    IMessageHandler getHandler()
    {
	return handler;
    }

    /**
     * Increase matchCount
     * @return The number of times this binding has matched a subject
     */
    int acquireMatch() 
    {
	return ++matchCount;
    }

    /**
     * Always reports an effect on local state
     */
    public final boolean localEffect() 
    {
	return true;
    }


    /**
     * Add the envelope to the message box for this handler
     * @param e Envelope to handle
     */
    void enqueueEnvelope(Envelope e) 
    {

	boolean isGuaranteed = messageHandler.isGuaranteed();
	// A non-guaranteed handler skips guaranteed envelopes that are successors. A skipped envelope
	// is neither counted by addHandler nor queued.
	if (!isGuaranteed && e.hasGuarantee() && e.isSuccessor())
	{
	    return;
	}

	// otherwise deliver the message
	e.addHandler(isGuaranteed);
	messageBox.enqueue(e, handler);
    }

    void deliverIfNew(Envelope e, int sequence)
    {
	// lastSequence starts at 0, and DeliveryQueue increments before routing, so the first envelope
	// (sequence 1) always passes. Example: a binding matched under two subjects for sequence 7 is
	// enqueued on the first call and skipped on the second.
	if (sequence != lastSequence)
	{
	    enqueueEnvelope(e);
	    lastSequence = sequence;
	}	    
    }

} /* HandlerBinding */
