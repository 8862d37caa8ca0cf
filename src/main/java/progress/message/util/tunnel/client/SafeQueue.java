package progress.message.util.tunnel.client;

/**
 * A useful FIFO queue (this class is thread safe).
 * <p>
 * The Queue supports two operations: add and remove. The
 * 'remove()' method is blocking, it will hang the current
 * thread while the queue is empty. Because of this, it is
 * recomended that a thread whose only purpose is to
 * remove element is not used to add elements on the same
 * queue, since it will be unable to add the element.<br>
 * Therefore, a method that returns immediately is provided,
 * and the thread may choose whether it calls the blocking
 * or the non-blocking method.
 */

public class SafeQueue {
    /**
     * head and tail are null together when the queue is empty; size counts the nodes.
     */
    private QueueNode head, tail;
    private int waitingThreads; // number of threads waiting for a new element
    /**
     * Locks are always taken as this monitor first, then waitingLock, since add and remove use the
     * count while holding this. Never take them the other way round.
     */
    private Object waitingLock = new Object(); // for mutual exclusion when using the variable above
    private int size; // collection size (number of elements)

    /**
     * Creates a new element and add it to the queue.<br>
     * At least one thread will be notified that a new element is
     * pending if one (or more) is/are waiting for an element.
     * @param item java.lang.Object
     */
    public void add(Object item) {
        synchronized(this) {
            QueueNode node = new QueueNode();
            node.item = item;
            node.next = null;
            
            size++;
            if (tail != null) {
                tail.next = node;
                tail = node;
            }
            else {
                // Only an add to an empty queue wakes waiters; remove passes the wake-up on while
                // elements remain.
                tail = node;
                head = node;

            // if at least one thread is waiting for a new element,
            // it is notified.
            if (getNWaitingThreads() != 0){
                notifyAll();
                notify();
            }
            }
        } // end synchronized
    }

    /**
     * Adds or subtracts from the number of waiting threads.
     * The update is guarded by a separate lock, preventing
     * multiple threads from changing it at the same time.
     * @param n number the value to be added (or subtracted) from the number of waiting threads
     */
    public void addToNWaitingThreads(int n){
        synchronized(waitingLock) {
            waitingThreads += n;
        }
    }

    /**
     * Retrieves the number of elemnts inside a queue.<br>
     * At any given time this number might not match the
     * exact number of elements in the queue - for instance,
     * if you're waiting for a time that all the elements are
     * removed, once you finish, the collection might have more
     * elements than what it originally had.
     * @return number of elements inside the collection
     */
    public int getNElements() {
        return size;
    }

    /**
     * Retrieves the actual number of threads waiting for new element.<br>
     * This number does not specifies the number of threads that actually
     * are waiting for a job, it simply specifies the number of threads
     * that are <i>currently</i> in the waiting loop of 'remove()'.
     * @return number of threds waiting for elements.
     */
    public int getNWaitingThreads() {
        int nThreads;
        synchronized(waitingLock) {
            nThreads = waitingThreads;
        }
        return nThreads;
    }

    /**
     * Checks wether the queue is empty.<br>
     * @return 'true' if the queue is empty
     */
    public boolean isEmpty() {
        return (head == null);
    }

    /**
     * Retrieves the head element from the queue.<br>
     * If no elements are avaiable, execution of the current
     * thread halts as long as the queue is empty.<br>
     * Once an element is available, if one or more threads
     * are waiting, at least one of them will be notified by the
     * method 'notify' immediately after removing the
     * element, if the collection still have other elements
     * pending. A little sleep is given to other threads.
     * @return java.lang.Object the element removed
     */
    public synchronized Object remove() {
        QueueNode node;

        // if the queue is empty, wait for new object
        while(head == null) {
            // The loop checks head again after waking, because another remover may have taken the
            // element first.
            addToNWaitingThreads(1);
            // An interrupt is swallowed and the thread waits again, so only an element, such as an
            // end marker, releases a blocked remove.
            try{wait();}catch(InterruptedException ie){}
            addToNWaitingThreads(-1);
        }
        // here an element is available
        node = head;
        // Removing the last node also clears tail, so the next add sets head and tail together.
        head = head.next;
        size--;

        // if some other threads are still waiting for element,
        // and the current is not the last element, we notify one
        // so it can continue working
        if(head != null) {
            // the method 'getNWaitingThreads' is synchronized with 'addToNWaitingThreads'
            // therefore, it can be safely used
            if (getNWaitingThreads() != 0) {
                notify();
                //a little sleep to give a chance to other threads to run
                try{Thread.sleep(1L);}catch(Exception e){}
            }
        }
        else
            tail = null;

        return node.item;
    }

    /**
     * Attempts to remove a head elements the fastest possible way,
     * without hanging the current thread.
     * @return java.lang.Object the element instance
     */
    public Object removeNonBlocking() {
        // Returns null when empty, and a queued null item looks the same.
        Object obj = null;

        // evaluate the size of the collection as fast as possible
        if (this.getNElements() == 0) return null;
                
        // The check under the lock means the remove below never waits.
        synchronized(this){
            // this 2-phase checking is made just in case an element 
            // has been taken from the collection, while
            // addressing the synchronized block above (included in the
            // evaluation phase of the current block execution)
            if (this.getNElements() != 0) obj = remove();
        }
        return obj;
    }
}
