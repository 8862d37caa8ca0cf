package progress.message.jclient;

import java.util.Vector;

import javax.jms.JMSException;

/**
 * Queue of messages held for a <code>Session</code>. Messages added
 * through <code>addMessage</code> are marked as redelivered.
 */

class SessionMessageQueue
    extends progress.message.util.Queue
{
    
    /** The session we work for */

    private final Session session;

    SessionMessageQueue( Session s )
    {
        session = s;
    } // create

    public void addMessage( Message msg )
    {   
        // mark the message as redelivered
        
        try
        {
            // The redelivered flag is set outside the queue lock; if it fails, the message is not
            // queued.
            msg.setJMSRedelivered(true);
            
        } catch (JMSException e) { throw new InternalError(); }
        
        synchronized ( this ) {
            
            // add to the end of the queue

            enqueue(msg);
                   
        } // synchronized
        
    } // addMessage
    
    /**
     * Checks if the specific message is in the queue.
     */

    boolean containsMessage(Message msg)
    {
        // This reads head, tail and elements without the lock, so callers must hold this queue's
        // monitor.
        int i = head;

        // The walk runs from head to tail and wraps to 0 at the end of the array; an empty queue
        // has head == tail and returns false at once.
        while (i < elements.length && i != tail)
        {
            if (msg.equals(elements[i]))
            {
                // A match needs both equals and the same consumer instance, so an equal message
                // held for another consumer is skipped.
                if (msg.getConsumer() == ((Message)elements[i]).getConsumer())
                return true;
            }
            i++;
            
            if (i == elements.length)
            {
                i = 0;
            }
        }
        return false;
    }
    
    /**
     * Removes all messages from the queue.
     */
    
    public synchronized Message[] removeAllMessages ()
    {
        // Dequeue from the front
        int num = size();
        Message[] list = new Message[num];
        for (int i = 0; i < num; i++)
            list[i] = (Message) dequeue();
        return list;
    } // removeAllMessages

    /**
     * Removes the specified message from the queue.
     */
    
    public synchronized boolean removeMessage (Message msg)
    {
        // The loop below only ends because containsMessage found a match; without this check
        // dequeue would run past an empty queue.
        if (!containsMessage(msg))
        {
            return false;
        }

        Message tmp = null;
        // Every message ahead of the match is dequeued and lost; only the version taking a Vector
        // keeps them.
        while (! (msg.equals(tmp = (Message) dequeue()))
               || (tmp.getConsumer() != msg.getConsumer()))
            ;   // empty loop

        return true;
    }

    /**
     * Removes the specified message from the queue.
     * As it iterates through the queue, the removed
     * messages are added to the given queue.
     */
    
    public synchronized boolean removeMessage (Message msg, Vector q)
    {
        if (!containsMessage(msg))
        {
            return false;
        }

        Message tmp = null;
        while (! (msg.equals(tmp = (Message) dequeue()))
               || (tmp.getConsumer() != msg.getConsumer()))
        {
            q.addElement(tmp);
        }
        // msg itself is added, not the dequeued element that equals it.
        q.addElement(msg);

        return true;
    }
    
    /**
     * Searches the message queue for the first message that matches
     * the message passed in.  The first matched message is removed
     * and returns true, if no match is found then returns false.
     *
     * @param msg - the message to be removed
     * @return true if the message to removed was found
     */

    public synchronized boolean removeSingleMessage(Message msg)
    {
        // The queue is drained and rebuilt, so order is kept and only the first match is dropped.
        boolean found = false;
        
        //Save and remove all of the queued messages
        Message[] queuedMsgs = removeAllMessages();
        
        // Re-add every message except the first match
        
        for (Message queuedMsg : queuedMsgs ) {
            if ( !found && 
                  queuedMsg.equals( msg ) &&
                  queuedMsg.getConsumer() == msg.getConsumer() ) {
                found = true;
            }
            
            else {
                enqueue(queuedMsg);
            }
        }
        
        return found;
    }
} // SessionMessageQueue
