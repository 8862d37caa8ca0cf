/*
 * Tracks the queue sessions and temporary queues that belong to one broker connection, and applies
 * start, stop and close to all of them. Temporary queues are registered and deleted through admin
 * request messages sent on the client connection's default session: the request carries the queue
 * name, and the reply holds a success flag, followed by an exception object when the flag is
 * false. Start, stop and close loop over a snapshot of the session list and remember the first
 * failure without stopping. They finish the remaining steps and then throw that first failure.
 */
package progress.message.jclient;

import java.applet.Applet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.zclient.SessionConfig;

/**
 * Implementation of javax.jms.QueueConnection.
 *
 */

public class QueueConnection extends Connection
                        implements javax.jms.QueueConnection
{
    /**
     * Session list: addSession and removeSession change it under this object's lock, while start,
     * stop and close loop over clones so that sessions can be removed during the loop.
     */
    Vector sessions = new Vector();

    /**
     * Stays null until the first registerTempQueue call, and deleteTempQueues sets it back to
     * null, so every reader checks for null first.
     */
    private Hashtable tempQueues;
    /**
     * Changed only by incrementSessionCloseCount and read only as a decimal string by
     * getSessionCloseCount.
     */
    private int sessionCloseCount;
    private int createdTempQueueCount;

    public QueueConnection(String brokerURL, String connectID,
                            String userName, String password)
        throws JMSException
    {
        super(brokerURL, connectID, userName, password,
              null, null, null);
    }

    public QueueConnection(String brokerURL, String connectID,
                            String userName, String password,
                            Applet applet)
        throws JMSException
    {
        super(brokerURL, connectID, userName, password,
              applet, null, null);
    }

    public QueueConnection(String brokerURL, String connectID,
                            String userName, String password, Applet applet,
                            String clientID, Hashtable env)
        throws JMSException
    {
        super(brokerURL, connectID, userName, password, applet, clientID, env);
    }
    

    synchronized void addSession(QueueSession session)
    {
        sessions.addElement(session);
    }

    /**
     * Records the queue locally only after the broker confirms it, so a refused registration
     * leaves no entry in the table.
     */
    synchronized void registerTempQueue(String queue, TemporaryQueue tempQueue)
        throws JMSException
    {
        if (tempQueues == null)
            tempQueues = new Hashtable();

        progress.message.zclient.Message response = null;

        try
        {
            // The admin topic prefix comes from the connection's effective uid and application id,
            // and the same prefix is used by deleteTempQueue.
            String prefix = SessionConfig.getAdminPrefix(clientConnection.getEffectiveUid(), clientConnection.getApplicationId());
            progress.message.zclient.Message message = new progress.message.zclient.Message(prefix + ".setTempQueue");

            message.writeUTF(queue);
            message.writeInt(0);
            
            // Any failure while building or sending the request becomes a JMSException that keeps
            // only the original message text.
            response = clientConnection.getDefaultSession().request(message);
        }
        catch (Exception e)
        {
            throw new JMSException(e.getMessage());
        }
        
        boolean b;
        
        try
        {
            // The first field of the reply is the success flag; a reply that can't be read is also
            // turned into a JMSException.
            b = response.readBoolean();
        }
        catch (Exception e)
        {
            throw new JMSException(e.getMessage());
        }
        
        if (b)
        {
            tempQueues.put(queue, tempQueue);
        } 
        else 
        {
            Exception e = null;
            
            try
            {
                // On refusal, the reply's next field is the broker's exception, whose message is
                // thrown again as a JMSException.
                e = (Exception)response.readObject();
            }
            catch (Exception ex)
            {
                throw new JMSException(ex.getMessage());
            }
            
            throw new JMSException(e.getMessage());
        }
    }

    public synchronized void close() throws JMSException
    {
        // A second close does nothing, but only after an earlier close succeeded, because closed
        // is set at the very end.
        if (closed) // already closed, nothing to do
            return;

        JMSException rval = null;

        // close all sessions

        try
        {
            // Delivery is stopped before any session is closed; a failure here is kept while
            // closing goes on.
            stop();
        }
        catch (JMSException e)
        {
            rval = e;
        }
        
        // make a copy of the sessions vector so there won't be a
        // race condition when removing objects from the vector.

        Vector copy = (Vector) sessions.clone();
        QueueSession temp = null;

        for (Enumeration e = copy.elements(); e.hasMoreElements();)
        {
            temp = (QueueSession) e.nextElement();
            try
            {
                temp.close();
            }
            catch (JMSException je)
            {
                // Only the first error is kept, so a session failure after a failed stop is
                // dropped.
                if (rval == null)
                    rval = je;
            }
        }

        // Errors from individual deletions are swallowed here, so they never reach rval.
        deleteTempQueues();

        try
        {
            super.close();
        }
        catch (JMSException e)
        {
            if (rval == null)
                rval = e;
        }
       
        // When any step failed, closed stays false, so a later close runs stop, the session
        // closes, the temp queue cleanup and super.close again.
        if (rval != null)
            throw rval;

        closed = true;
    }

    /**
     * Deletes every registered temporary queue while ignoring errors, then drops the table; it
     * locks on the table itself, not on this connection.
     */
    void deleteTempQueues()
    {
        if (tempQueues != null && !tempQueues.isEmpty())
        {
            synchronized(tempQueues)
            {
                TemporaryQueue tempQueue = null;
                
                for (Enumeration e = tempQueues.elements();
                     e.hasMoreElements(); )
                {
                    tempQueue = (TemporaryQueue)e.nextElement();

                    try
                    {
                        tempQueue.delete();
                    }
                    catch (Exception e2)
                    {
                        // ignore
                    }
                }
                // Clearing the table before dropping it keeps other holders of the same table from
                // seeing stale entries.
                tempQueues.clear();
                tempQueue = null;
            }
        }
        // This runs even when the table was already null or empty, so the next registerTempQueue
        // always starts with a fresh table.
        tempQueues = null;
    }

    /**
     * Not supported.
     */

    public ConnectionConsumer
    createConnectionConsumer(javax.jms.Queue queue,
                             String messageSelector,
                             ServerSessionPool pool,
                             int maxMessages)
        throws JMSException
    {
        // Callers get null, not an exception, and must check for it.
        return null;
    }

    public javax.jms.QueueSession createQueueSession(
                                                     boolean transacted,
                                                     int acknowledgeMode)
        throws JMSException
    {
        return new QueueSession(this, transacted, acknowledgeMode);
    }

    /**
     * JMS 1.1: a session of this connection is a QueueSession.
     */
    public javax.jms.Session createSession(boolean transacted, int acknowledgeMode)
        throws JMSException
    {
        return createQueueSession(transacted, acknowledgeMode);
    }

    /**
     * Not supported.
     */
    public ConnectionConsumer
    createConnectionConsumer(javax.jms.Destination destination,
                             String messageSelector,
                             ServerSessionPool pool,
                             int maxMessages)
        throws JMSException
    {
        // The destination is cast to Queue, so a Topic or any other non-Queue destination fails
        // with ClassCastException before the null result is reached.
        return createConnectionConsumer((javax.jms.Queue)destination, messageSelector, pool, maxMessages);
    }

    /**
     * Durable subscriptions belong to topics, so a QueueConnection refuses them.
     */
    public ConnectionConsumer
    createDurableConnectionConsumer(javax.jms.Topic topic,
                                    String subscriptionName,
                                    String messageSelector,
                                    ServerSessionPool pool,
                                    int maxMessages)
        throws JMSException
    {
        // This always throws, whatever the arguments are.
        throw new javax.jms.IllegalStateException(prAccessor.getString("MSG_DEST_NOT_Q"));
    }

    /**
     * For example, after three calls to incrementCreatedTempQueueCount this returns "3".
     */
    String getCreatedTempQueueCount()
    {
        return String.valueOf(createdTempQueueCount);
    }

    String getSessionCloseCount()
    {
        return String.valueOf(sessionCloseCount);
    }

    /**
     * Returns null when nothing was ever registered, when the table has been emptied, or when the
     * name is unknown.
     */
    synchronized TemporaryQueue getTempQueue(String queue)
    {
        if (tempQueues == null || 
            tempQueues.isEmpty())
            return null;
        
        return (TemporaryQueue)tempQueues.get(queue);
    }

    synchronized void incrementCreatedTempQueueCount()
    {
        createdTempQueueCount++;
    }

    synchronized void incrementSessionCloseCount()
    {
        sessionCloseCount++;
    }

    synchronized void removeSession(QueueSession session)
    {
        sessions.removeElement(session);
    }
    
    /**
     * Mirrors registerTempQueue with a ".delTempQueue" request; when no table exists or it is
     * empty, it returns without contacting the broker.
     */
    synchronized void deleteTempQueue(String queue)
        throws JMSException
    {
        if (tempQueues == null ||
            tempQueues.isEmpty())
            return;

        progress.message.zclient.Message message;
        progress.message.zclient.Message response = null;

        try
        {
            String prefix = SessionConfig.getAdminPrefix(clientConnection.getEffectiveUid(), clientConnection.getApplicationId());
            message = new progress.message.zclient.Message(prefix + ".delTempQueue");
            
            message.writeUTF(queue);
            
            response = clientConnection.getDefaultSession().request(message);
        }
        catch (Exception e)
        {
            throw new JMSException(e.getMessage());
        }
        
        boolean b;
        
        try
        {
            b = response.readBoolean();
        }
        catch (Exception e)
        {
            throw new JMSException(e.getMessage());
        }
        
        if (b)
        {
            // The local entry is removed only after the broker confirms the deletion; a refusal
            // keeps the entry and throws.
            tempQueues.remove(queue);
        } 
        else 
        {
            Exception e = null;
            
            try
            {
                e = (Exception)response.readObject();
            }
            catch (Exception ex)
            {
                throw new JMSException(ex.getMessage());
            }
            
            throw new JMSException(e.getMessage());
        }
    }

    public void setClientID(String clientID)
        throws JMSException
    {
        // The client ID can change only while no session exists; once any session has been added,
        // the call is refused with IllegalStateException.
        if (sessions.isEmpty())
            super.setClientID(clientID);
        else
            throw new javax.jms.IllegalStateException(prAccessor.getString("CLIENT_ID_ALREADY_SET"));
    }
    
    /**
     * Start message delivery for this connection.
     */

    public synchronized void start() throws JMSException
    {
        // Calling start on a connection that is already started does nothing, which makes repeated
        // calls harmless.
        if (started)
            return;

        JMSException rval = null;

        Vector copy = (Vector) sessions.clone();
        QueueSession session = null;

        for (Enumeration e = copy.elements(); e.hasMoreElements();)
        {
            session = (QueueSession) e.nextElement();
            try
            {
                // Sessions are started before the underlying connection, and a session that fails
                // does not stop the others from starting.
                session.startDelivery();
            }
            catch (JMSException je)
            {
                if (rval == null)
                    rval = je;
            }
        }

        try
        {
            clientConnection.startDelivery();
            // started turns true only if the client connection starts, so on failure a retry
            // repeats startDelivery on every session.
            started = true;
        }
        catch (EUnusableConnection e)
        {
            // Each provider exception is wrapped with the original linked, but only when no
            // session error was recorded first.
            if (rval == null)
            {
                rval = new JMSException(e.getMessage());
                rval.setLinkedException(e);
            }
        }
        catch (ENetworkFailure e)
        {
            if (rval == null)
            {
                rval = new JMSException(e.getMessage());
                rval.setLinkedException(e);
            }
        }
        catch (ESecurityPolicyViolation e)
        {
            if (rval == null)
            {
                rval = new JMSException(e.getMessage());
                rval.setLinkedException(e);
            }
        }
        catch (EGeneralException e)
        {
            if (rval == null)
            {
                rval = new JMSException(e.getMessage());
                rval.setLinkedException(e);
            }
        }
        if (rval != null)
            throw rval;
    }

    /**
     * Stop message delivery for this connection.
     */

    public synchronized void stop() throws JMSException
    {
        // Does nothing when not started, so the stop call inside close is harmless for a
        // connection that was never started.
        if (!started)
            return;

        JMSException rval = null;

        Vector copy = (Vector) sessions.clone();
        QueueSession session = null;

        for (Enumeration e = copy.elements(); e.hasMoreElements();)
        {
            session = (QueueSession) e.nextElement();
            try
            {
                // Sessions stop before the client connection, matching the reverse of the order
                // used in start.
                session.stopDelivery();
            }
            catch (JMSException je)
            {
                if (rval == null)
                    rval = je;
            }
        }

        try
        {
            clientConnection.stopDelivery();
            // If stopDelivery on the client connection fails, started stays true, so a retry runs
            // stopDelivery on every session again.
            started = false;
        }
        catch (EUnusableConnection e)
        {
            if (rval == null)
            {
                rval = new JMSException(e.getMessage());
                rval.setLinkedException(e);
            }
        }
        catch (ENetworkFailure e)
        {
            if (rval == null)
            {
                rval = new JMSException(e.getMessage());
                rval.setLinkedException(e);
            }
        }
        catch (ESecurityPolicyViolation e)
        {
            if (rval == null)
            {
                rval = new JMSException(e.getMessage());
                rval.setLinkedException(e);
            }
        }
        catch (EGeneralException e)
        {
            if (rval == null)
            {
                rval = new JMSException(e.getMessage());
                rval.setLinkedException(e);
            }
        }
        
        // The caller sees only the first failure, and only after every session and the connection
        // have been tried.
        if (rval != null)
            throw rval;
    }
}
