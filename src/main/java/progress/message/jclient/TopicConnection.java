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

/**
 * An implementation of a JMS <code>TopicConnection</code> object.
 * <p>
 * <code>TopicConnection</code> objects are used to setup a logical connection
 * to publish to and subscribe from topics. The connection provides a wrapper
 * for holding several publication and subscription clients.
 */


public class TopicConnection extends Connection implements javax.jms.TopicConnection
{

    //--------------------------------------
    // Fields
    //--------------------------------------

    /**
     * Contains pointers to all the <code>Session</code> objects created
     * within this <code>Connection</code> object.
     */

    Vector sessions = new Vector();

    //--------------------------------------
    // Constructors
    //--------------------------------------

    /**
     * Create a new <code>TopicConnection</code> object.
     */

    public TopicConnection(String uid, String pwd, String applicationId, String applicationType)
        throws JMSException
    {
        super(uid, pwd, applicationId, applicationType, null, null, null);
    }
    
    /**
     * Create a new <code>TopicConnection</code> object using an applet.
     */

    public TopicConnection(String uid, String pwd, String applicationId, 
                           String applicationType, Applet aApplet)
        throws JMSException
    {
        super(uid, pwd, applicationId, applicationType, aApplet, null, null);
    }

    public TopicConnection(String uid, String pwd, String applicationId, String applicationType,
                           Applet aApplet, String secKey, Hashtable secProps)
        throws JMSException
    {
        super(uid, pwd, applicationId, applicationType, aApplet, secKey, secProps);

    }

    //--------------------------------------
    // Management methods
    //--------------------------------------

    synchronized void addSession(TopicSession session) 
    {
        sessions.addElement(session);
    }

    
    //--------------------------------------
    // Public methods
    //--------------------------------------

    /**
       Close the connection.

    */

    public synchronized void close() 
        throws JMSException 
    {

        // Closing twice is a no-op once a close has fully succeeded.
        if (closed) { return; }

        // Close keeps going after a failure so every session and the base connection are still
        // closed; only the first exception is thrown.
        JMSException first = null;

        try {
            // Stop the connection before performing a close operation.
            stop();
        } catch (JMSException exception) {
            first = exception;
        }

        // The session list is copied because session.close calls removeSession, which would change
        // the Vector while it is being walked.
        Enumeration list = ((Vector) sessions.clone()).elements();

        while (list.hasMoreElements()) {
            
            TopicSession session = (TopicSession)list.nextElement();
            try {
                session.close();
            } catch (JMSException exception) {
                if (first == null) first = exception;
            }
        }

        try {
            super.close();
        } catch (JMSException exception) {
            if (first == null) first = exception;
        }

        if (first != null) {
            throw first;
        }

        // closed is set only when no step failed, so a failed close can be retried.
        closed = true;
    }


    /**
       Not supported; always returns <code>null</code>.

    */

    public ConnectionConsumer createConnectionConsumer(javax.jms.Topic topic, 
                                                       String messageSelector,
                                                       ServerSessionPool ssp,
                                                       int maxMessages) 
        throws JMSException
    {
        return null;
    }

    /**
       Not supported; always returns <code>null</code>.
    */

    public ConnectionConsumer createDurableConnectionConsumer(javax.jms.Topic topic,
                                                              String subscriptionName,
                                                              String messageSelector,
                                                              ServerSessionPool sessionPool,
                                                              int maxMessages) 
        throws JMSException
    {
        return null;
    }

    /**
       Create a <code>TopicSession</code> object.

       @param transacted is <code>true</code> if the session is
       transacted, or false if it is not.
       @param acknowledgeMode is one of the following values:
       <ul>
       <li><code>Session.AUTO_ACKNOWLEDGE</code> - automatic
       acknowledgement after message delivery.

       <li><code>Session.CLIENT_ACKNOWLEDGE</code> - when consumer
       acknowledges message. By acknowledging any consumed message, all
       messages which were consumed within that <code>Session</code> object are
       acknowledged.

       <li><code>Session.DUPS_OK_ACKNOWLEDGE</code> - provides a 'lazy
       acknowledgement' of messages.

       </ul>

     */

    public javax.jms.TopicSession createTopicSession(boolean transacted, 
                                                     int acknowledgeMode) 
        throws JMSException 
    {

        return new TopicSession(this, transacted, acknowledgeMode);
    }

    /**
       JMS 1.1: a session of this connection is a <code>TopicSession</code>.
    */

    public javax.jms.Session createSession(boolean transacted, int acknowledgeMode)
        throws JMSException
    {
        return createTopicSession(transacted, acknowledgeMode);
    }

    /**
       Not supported; always returns <code>null</code>.
    */

    public ConnectionConsumer createConnectionConsumer(javax.jms.Destination destination,
                                                       String messageSelector,
                                                       ServerSessionPool ssp,
                                                       int maxMessages)
        throws JMSException
    {
        return createConnectionConsumer((javax.jms.Topic) destination, messageSelector, ssp, maxMessages);
    }

    /**
     * Remove a <code>Session</code> object from list of sessions
     */

    synchronized void removeSession(TopicSession session) 
    {
        sessions.removeElement(session);
    }


    /**
       Set the client identifier for this connection. This operation is valid
       only before any session has been created.

    */

    public void setClientID(String clientId) 
        throws JMSException
    {
        // The client ID can only be set while no sessions exist; after that it throws
        // IllegalStateException.
        if (sessions.isEmpty()) {
            super.setClientID(clientId);
        } else {
            throw new javax.jms.IllegalStateException(prAccessor.getString("CLIENT_ID_ALREADY_SET") );
        }
    }
                    

    /**
       Start delivery of incoming messages for all <code>Session</code> objects.
   
    */

    public synchronized void start() 
        throws JMSException
    {
        // Break out early, if this method has no effect.

        if (started) return;

        JMSException first = null;
        // A copy is walked so sessions added or removed during start do not disturb the loop.
        Enumeration list = ((Vector) sessions.clone()).elements();

        // Start delivery for each session push the local state information down.
        
        while (list.hasMoreElements()) {

            TopicSession session = (TopicSession) list.nextElement();
            
            try {
                // Each session is started before the connection, so sessions are ready before
                // messages begin to flow.
                session.startDeliveries();
            } catch (JMSException exception) {
                if (first == null) first = exception;
            }
        }

        try {
            // Tell the system to start delivering messages to the client runtime.

            clientConnection.startDelivery();
            // started is set only if the connection-level start succeeds; session failures alone
            // still leave it true but the first one is thrown.
            started = true;

        } catch (EUnusableConnection exception) {
            if (first == null) {
                first = new JMSException(exception.getMessage());
                first.setLinkedException(exception);
            }
        } catch (ENetworkFailure exception) {
            if (first == null) {
                first = new JMSException(exception.getMessage());
                first.setLinkedException(exception);
            }
        } catch (ESecurityPolicyViolation exception) {
            if (first == null) {
                first = new JMSException(exception.getMessage());
                first.setLinkedException(exception);
            }
        } catch (EGeneralException exception) {
            if (first == null) {
                first = new JMSException(exception.getMessage());
                first.setLinkedException(exception);
            }
        }

        if (first != null) {
            throw first;
        }
    }

    /**
       Stop message delivery temporarily for all <code>Session</code> objects.

       <p> This can be safely called multiple times.
   
    */

    public synchronized void stop() 
        throws JMSException
    {
        // Stop should have no effect if we're not started.

        if (!started) return;

        JMSException exception = null;
        // A copy is walked so removal of sessions during stop does not disturb the loop.
        Enumeration list = ((Vector) sessions.clone()).elements();

        // Stop delivery for each session.

        while (list.hasMoreElements()) {
            TopicSession session = (TopicSession)list.nextElement();

            try {
                session.stopDeliveries();
            } catch (JMSException e) {
                
                if (exception == null) {
                    exception = e;
                }
            }
        }

        try {
            // Stop delivering messages to the client runtime.

            clientConnection.stopDelivery();
            // If the connection-level stop fails, started stays true so a later stop or close will
            // try again.
            started = false;
        } catch (EUnusableConnection ex) {

            if (exception == null) {
                exception = new JMSException(ex.getMessage());
                exception.setLinkedException(ex);
            }
        } catch (ENetworkFailure ex) {
            if (exception == null) {
                exception = new JMSException(ex.getMessage());
                exception.setLinkedException(ex);
            }
        } catch (ESecurityPolicyViolation ex) {
            if (exception == null) {
                exception = new JMSException(ex.getMessage());
                exception.setLinkedException(ex);
            }
        } catch (EGeneralException ex) {
            if (exception == null) {
                exception = new JMSException(ex.getMessage());
                exception.setLinkedException(ex);
            }
        }

        // Throw the first exception.

        if (exception != null) {
            throw exception;
        }
    }
}
