package progress.message.zclient;

import progress.message.util.DebugState;
import progress.message.util.PriorityQueue;

/**
 * Keeps envelopes and their handlers in two parallel priority queues. Each pair goes in at the
 * same priority under one lock, so the two queues stay in step.
 */
final
class EnvelopeQueue
extends DebugObject
{
    /**
     * Priority queue of envelopes
     */
    private PriorityQueue envelopeQueue;

    private PriorityQueue handlerQueue;

    /**
     * Construct an empty envelope queue
     */
    EnvelopeQueue()
    {
	super(DebugState.GLOBAL_DEBUG_ON ? "MessageHandlerQueue" : null);
	envelopeQueue = new PriorityQueue(13);
	handlerQueue = new PriorityQueue(13);
    }

    /**
     * Enqueue a specified message together with the handler that should process it
     */
    synchronized void enqueue(Envelope msg, IMessageHandler handler) {
	// The envelope's label priority orders both queues, so a handler is queued at exactly its
	// envelope's priority.
	byte i = msg.getLabel().getPriority();
	envelopeQueue.enqueue(msg, i);
	handlerQueue.enqueue(handler, i);

	// wake threads waiting in nextEnvelope() or nextHandler()
	notifyAll();
	if (debugEnabled)
	    debug("just added message " + msg.toString());
    }

    int getEnvelopeCount() {
	return envelopeQueue.getEnqueued();
    }

    synchronized Envelope nextEnvelope()
	 throws InterruptedException
    {
	// Loop rather than a single wait, because another thread may take the element before this one
	// reacquires the lock.
	while (envelopeQueue.isEmpty()) 
	    wait();

	Envelope msg = (Envelope)envelopeQueue.dequeue();
	if (debugEnabled) 
	    debug("extracted message: " + msg.toString());
	return msg;
    } /* nextEnvelope() */


    synchronized IMessageHandler nextHandler()
	 throws InterruptedException
    {
	while (handlerQueue.isEmpty()) 
	    wait();

	IMessageHandler handler = (IMessageHandler) handlerQueue.dequeue();
	if (debugEnabled)
	    debug("extracted ihandler: " + handler.toString());
	return handler;
    } /* nextHandler() */

} /* EnvelopeQueue */
