package progress.message.jclient;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A <code>MessageConsumerQueue</code> holds <code>Message</code>
 * objects for a uniquely named <code>MessageConsumer</code>. Every
 * <code>MessageConsumer</code> has one <code>MessageConsumerQueue</code>
 * assigned to it. The queue is synchronized, as there are at least two
 * threads accessing it -- one, the receiver of messages from the broker and
 * two, the client calling one of the receive methods.
 */

class MessageConsumerQueue
extends progress.message.util.Queue {
    
    /**
     * The consumer this queue is for. Used to determine if close()
     * has been called and whether a listener is set. <b>note:</b>
     * We might not make the assumption that every queue is for
     * a single consumer. In this case we may have to pass the consumer
     * as a parameter to the methods.
     */
    
    private final MessageConsumer messageConsumer;
    
    MessageConsumerQueue( MessageConsumer messageConsumer ) {
        this.messageConsumer = messageConsumer;
    } // create

    
    /**
     * Signal if necessary MessageProcessor per message
     * waiting in this queue.
     */
    
    synchronized void signalPendingMessages() {
        
        // One signal is sent per message queued at this moment; messages arriving later are
        // signalled by receiveMessage.
        int size = size();

        for ( int i = 0; i < size; i++ ) {
            
            messageConsumer.session.incrementAvailable();
            
        } // for
        
    } // signalPendingMessages

    
    /**
     * Signal SessionDelivery to release a Message being delivered.
     */
    
    private synchronized void releaseDeliveredMessage() {
        
        if ( messageConsumer.listener != null ) {
            messageConsumer.session.decrementAvailable();
        }
        
    } // releaseDeliveredMessages
    
    
    /**
     * Signal SessionDelivery to deliver a Message.
     */
    
    private synchronized void signalNewMessage() {
        
        if ( messageConsumer.listener != null ) {
            messageConsumer.session.incrementAvailable();
        }
        
    } // signalNewMessage

    
    /**
     * Return the next <code>Message</code> or block until a
     * <code>Message</code> arrives.
     *
     * @return the next <code>Message</code> or <code>null</code>
     * if this <code>MessageConsumer</code> has been closed.
     */
    
    public synchronized Message nextMessage() {
        
        // Only a closed consumer ends the wait loop, and a close only takes effect once notify or
        // notifyAll wakes this thread.
        do {
            
            if ( isEmpty() ) {

                try {
                    
                    wait();
                    
                } catch ( InterruptedException interruptedEx ) {
                    // An interrupt is turned into InternalError, not returned as null.
                    throw new InternalError();
                }
                
            } else {

                // The SessionDelivery release is sent only when a listener is set, to match
                // the signal sent on enqueue.
                releaseDeliveredMessage();
                
                return ( (Message)dequeue() );
                
            } // if
            
        } while ( ! messageConsumer.isClosed() ) ;
        
        return ( null );
        
    } // nextMessage
    
    
    /**
     * Return the next <code>Message</code> or block until a
     * <code>Message</code> arrives for <code>timeout</code> millis.
     *
     * @param timeout the number of milliseconds to wait for a
     * <code>Message</code>.
     * @return the next <code>Message</code> or <code>null</code>
     * if this <code>MessageConsumer</code> has been closed.
     */
    
    public synchronized Message nextMessage( long timeout ) {
        
        if ( isEmpty() ) {
            
            try {

                // This waits once; a spurious or early wakeup with the queue still empty returns
                // null before the timeout runs out.
                wait( timeout );
                
            } catch ( InterruptedException interruptedEx ) {
                throw new InternalError();
            }
            
        } // if
        
        if ( isEmpty() ) {
        
            return ( null );
        
        } else {
        
            releaseDeliveredMessage();
            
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

            releaseDeliveredMessage();
            
            return ( (Message)dequeue() );
            
        } // if
        
    } // nextMessageIfAny
    
    
    /**
     * Put back messages at the head of this queue.
     *
     * @param messages the <code>Vector</code> of messages.
     */
    
    public synchronized void putBackMessages( Vector messages ) {
        
        Enumeration e = messages.elements();
        
        while ( e.hasMoreElements() ) {
            
            // Each message is prepended in turn, so the last element of the Vector ends up at the
            // head.
            prepend( e.nextElement() );
            
            // signal SessionDelivery to deliver a message
            
            signalNewMessage();
            
        } // while
        
        // One notify wakes at most one blocked receive, even when many messages were put back.
        notify();
        
    } // putBackMessages
    
    
    /**
     * Put a message at the tail in the queue.
     *
     * @param message the Message to put in the queue.
     */
    
    public synchronized void receiveMessage( Message message ) {
        
        enqueue(message);
    
        // signal SessionDelivery to deliver a message
        
        signalNewMessage();
        
        notify();
        
    } // receiveMessage

    
    /**
     * Remove all messages in the queue.
     */
    
    public synchronized void removeAllMessages() {
        
        // The count is taken first because dequeue shrinks size() during the loop.
        int size = size();
        
        for ( int i = 0; i < size; i++ ) {
            
            releaseDeliveredMessage();
            
            dequeue();
            
        } // for
        
    } // removeAllMessages
    
    
    /**
     * Invoke <code>session.decrementAvailable()</code> for every
     * message waiting in this queue.
     */
    
    synchronized void releaseAllMessages() {

        int size = size();
        
        for ( int i = 0; i < size; i++ ) {
            
            messageConsumer.session.decrementAvailable();

        } // for
        
    } // releaseAllMessages

    
} // MessageConsumerQueue
