package progress.message.zclient;

import progress.message.util.DebugState;
import progress.message.util.Queue;

/**
 * MessageBox implements a non-limited queue of objects 
 * which lets the thread extracting messages block
 * until a message is availble.
 */
public class MessageBox extends DebugObject {
	private Queue queue;
	
	/** Constructs a MessageBox */
	public MessageBox() {
		// When global debugging is off the name is null, so no flag lookup happens.
		super((DebugState.GLOBAL_DEBUG_ON ? "MessageBox": null));
		queue = new Queue();
	}

	/**
	 * Append a new Envelope to the MessageBox.
	 *
	 * @param message new message to append.
	 */
	public synchronized boolean addElement(Envelope message) {
		queue.enqueue(message);
		// notifyAll wakes any thread blocked in element.
		notifyAll();
		if (debugEnabled) {
			debug("just added message "+message.toString());
		}
		return(true);
	}


	/**
	 Extract the next envelope from the MessageBox. If there is
	 no next envelope, block until there is one.

	 @return	Next Envelope in the queue.
	 @exception	java.lang.InterruptedException Thread was interrupted.
	*/
	public synchronized Envelope element() throws InterruptedException {
		// The check is a loop because after waking another consumer may already have taken the
		// message.
		while (queue.isEmpty()) {
			wait();
		}

		Envelope returnValue = (Envelope)queue.dequeue();
		if (debugEnabled) {
			debug("extracted message: "+returnValue.toString()); 
		}
		return returnValue;
	}
	

	/**
	 * Prepend a new Envelope to the MessageBox.
	 *
	 * @param message new message to prepend.
	 */
	public synchronized void prependElement(Envelope message) {
		queue.prepend(message);
		// A prepended message is taken before any already queued.
		notifyAll();
	}
}
