package progress.message.jclient;

/**
 * A <code>QueueBrowserMessageQueue</code> holds <code>Message</code>
 * objects for a <code>QueueBrowser</code>. Every <code>QueueBrowser</code> has
 * one <code>QueueBrowserMessageQueue</code> assigned to it. The queue is
 * synchronized, as there are at least two threads accessing it -- one, the
 * receiver of messages from the broker and two, the client calling one of the
 * receive methods.
 */

class QueueBrowserMessageQueue
	extends progress.message.util.Queue {
    
    /**
     * The queueBrowser this queue is for. Used to determine if close()
     * has been called. <b>note:</b> We might not make the assumption
     * that every queue is for a single queueBrowser. In this case we may
     * have to pass the queueBrowser as a parameter to the methods.
     */

    private final QueueBrowser queueBrowser;

    QueueBrowserMessageQueue( QueueBrowser queueBrowser ) {

        this.queueBrowser = queueBrowser;

    } // create


    /**
     * Returns true if there is any message in the queue, block until one
     * arrives, or timeout occurs, whichever comes first.
     * 
     * @param timeout the number of milliseconds to wait for a
     * <code>Message</code>.
     *
     * @return true if there is any message in the queue, and false if not.
     */
    
    public synchronized boolean anyMessage( long timeout ) {
        
        if ( isEmpty() ) {
            
            try {

                // This waits once; an early wakeup with the queue still empty gives false before
                // the timeout.
                wait( timeout );
                
            } catch ( InterruptedException interruptedEx ) {

                throw new InternalError();

            }
            
        } // if
        
        if ( isEmpty() ) {
        
            return ( false );
        
        } else {
        
            return ( true );

        } // if
        
    } // anyMessage

    
    /**
     * Return the next <code>Message</code> or block until a
     * <code>Message</code> arrives.
     *
     * @return the next <code>Message</code> or <code>null</code>
     * if this <code>QueueBrowser</code> has been closed.
     */
    
    public synchronized Message nextMessage() {
        
        do {
            
            if ( isEmpty() ) {
                
                // message queue is now empty

                try {
                    
                    // This loop ends only when the browser is closed and a notify arrives.
                    wait();
                    
                } catch ( InterruptedException interruptedEx ) {

                    throw new InternalError();

                } // try
                
            } else {

                // Browser messages have no acknowledge-mode check; any queued message is returned.
                return ( (Message)dequeue() );
                
            } // if
            
        } while ( ! queueBrowser.isClosed() ) ;
        
        return ( null );
        
    } // nextMessage
    
    
    /**
     * Return the next <code>Message</code> or block until a
     * <code>Message</code> arrives for <code>timeout</code> millis.
     *
     * @param timeout the number of milliseconds to wait for a
     * <code>Message</code>.
     * @return the next <code>Message</code> or <code>null</code>
     * if none arrived in time.
     */
    
    public synchronized Message nextMessage( long timeout ) {
        
        if ( isEmpty() ) {
            
            try {

                wait( timeout );
                
            } catch ( InterruptedException interruptedEx ) {

                throw new InternalError();

            }
            
        } // if
        
        if ( isEmpty() ) {
        
            return ( null );
        
        } else {
        
            return ( (Message)dequeue() );

        } // if
        
    } // nextMessage

    
    /**
     * Return the next <code>Message</code> or <code>null</code> if none.
     *
     * @return the next <code>Message</code> or <code>null</code> if none.
     */
    
    public synchronized Message nextMessageIfAny() {
        
        if ( isEmpty() ) {
            
            return ( null );
            
        } else {

            return ( (Message)dequeue() );
            
        } // if
        
    } // nextMessageIfAny

    
    /**
     * Put a message at the tail in the queue.
     *
     * @param message the Message to put in the queue.
     */
    
    public synchronized void receiveMessage( Message message ) {
        
        enqueue(message);
    
        // notify wakes only one waiter; QueueBrowserMessageHandler enqueues directly and uses
        // notifyAll.
        notify();
        
    } // receiveMessage

    
    /**
     * Remove all messages in the queue.
     */
    
    public synchronized void removeAllMessages() {
        
        // The size is read first because dequeue shrinks size() during the loop.
        int size = size();
        
        for ( int i = 0; i < size; i++ ) {
            
            dequeue();
            
        } // for
        
    } // removeAllMessages

    
} // QueueBrowserMessageQueue
