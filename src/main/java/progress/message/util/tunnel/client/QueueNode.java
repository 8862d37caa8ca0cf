package progress.message.util.tunnel.client;

/**
 * An element in the queue. The purpose of this class is to make
 * the queue mechanism transparent, so the queue can be only a
 * data objects holder that manages the instances within itself.
 */

class QueueNode {
	/**
	 * The element instance that has been added to the
	 * queue.
	 */
	Object item;

    /**
     * The next element node in the queue.
     */
    QueueNode next;
}
