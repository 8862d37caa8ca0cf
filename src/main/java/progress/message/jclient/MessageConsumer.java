package progress.message.jclient;

import javax.jms.JMSException;
import javax.jms.MessageListener;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETransactionFailure;
import progress.message.jclient.parser.MessageSelector;
import progress.message.zclient.Envelope;

/**
 * Implements
 * <code>javax.jms.MessageConsumer</code>.
 */
public abstract class MessageConsumer implements javax.jms.MessageConsumer
{
    Session session;
    MessageListener listener;
    MessageSelector selector;
    // we keep the string around in case the client wants to ask us about
    // the messageselector
    String selectorString;
    /**
     * Created per consumer, with a back reference. Its blocking and ordering rules live in
     * MessageConsumerQueue.
     */
    MessageConsumerQueue messageQueue = new MessageConsumerQueue(this);
    int acknowledgeMode;
    progress.message.zclient.Session protocolSession;

    boolean closed = false;

    /**
     * This lock object is never used by the methods shown. The acknowledge methods synchronize on
     * the consumer itself.
     */
    Object lock = new Object();

    /**
     * The standard constructor.
     *
     * @param session associated session
     */
    public MessageConsumer(Session session)
    {
        this.session = session;
        // The acknowledge mode and protocol session are read once at construction. Later changes
        // to the session are not seen.
        acknowledgeMode = this.session.getAcknowledgeMode();
        protocolSession = this.session.getClientSession();
    }

    /**
     * Handles the envelope of a delivered message when the consumer is not
     * in client-acknowledge mode.
     *
     * @param e envelope of the delivered message
     * @throws JMSException generic problem
     */
    abstract void dispatchEnvelope(Envelope e) throws JMSException;

    /**
     * Acknowledges the given envelope through the consumer's protocol session.
     *
     * @throws JMSException generic problem
     */
    synchronized void acknowledgeEnvelope(Envelope e)
        throws JMSException
    {
        try
        {
            switch (acknowledgeMode)
            {
                case javax.jms.Session.AUTO_ACKNOWLEDGE:
                case javax.jms.Session.CLIENT_ACKNOWLEDGE:
                // SINGLE_MESSAGE_ACKNOWLEDGE is a provider mode that is handled like client
                // acknowledge both here and in prepareForDelivery.
                case Session.SINGLE_MESSAGE_ACKNOWLEDGE:
                    protocolSession.acknowledge(e, false);
                    break;
                case javax.jms.Session.DUPS_OK_ACKNOWLEDGE:
                    // The true flag is passed only for DUPS_OK, which allows a lazier
                    // acknowledgement.
                    protocolSession.acknowledge(e, true);
                    break;
                // Unlisted modes, such as transacted ones, send no acknowledgement here.
                default:
            }
        }
        catch (ESecurityPolicyViolation ex)
        {
            // Each protocol-layer failure becomes a JMSException with the original kept as the
            // linked exception, so callers only deal with the JMS type.
            JMSException jmsEx = new JMSException(ex.getMessage());
            jmsEx.setLinkedException(ex);

            throw jmsEx;
        }
        catch (ENetworkFailure ex)
        {
            JMSException jmsEx = new JMSException(ex.getMessage());
            jmsEx.setLinkedException(ex);

            throw jmsEx;
        }
        catch (ETransactionFailure ex)
        {
            JMSException jmsEx = new JMSException(ex.getMessage());
            jmsEx.setLinkedException(ex);

            throw jmsEx;
        }
        catch (EGeneralException ex)
        {
            JMSException jmsEx = new JMSException(ex.getMessage());
            jmsEx.setLinkedException(ex);

            throw jmsEx;
        }
    }

    /**
     * Acknowledges the given envelope through the given protocol session.
     *
     * @throws JMSException generic problem
     */
    void acknowledgeInSession(Envelope e,
        progress.message.zclient.Session session)
        throws JMSException
    {
        try
        {
            // This follows the same mode mapping as acknowledgeEnvelope, but uses the given
            // session and no acknowledge ID, and it is not synchronized.
            switch (acknowledgeMode)
            {
                case javax.jms.Session.AUTO_ACKNOWLEDGE:
                case javax.jms.Session.CLIENT_ACKNOWLEDGE:
                case Session.SINGLE_MESSAGE_ACKNOWLEDGE:
                    session.acknowledge(e);
                    break;
                case javax.jms.Session.DUPS_OK_ACKNOWLEDGE:
                    session.acknowledge(e, true);
                    break;
                default:
            }
        }
        catch (ESecurityPolicyViolation ex)
        {
            JMSException jmsEx = new JMSException(ex.getMessage());
            jmsEx.setLinkedException(ex);

            throw jmsEx;
        }
        catch (ENetworkFailure ex)
        {
            JMSException jmsEx = new JMSException(ex.getMessage());
            jmsEx.setLinkedException(ex);

            throw jmsEx;
        }
        catch (ETransactionFailure ex)
        {
            JMSException jmsEx = new JMSException(ex.getMessage());
            jmsEx.setLinkedException(ex);

            throw jmsEx;
        }
        catch (EGeneralException ex)
        {
            JMSException jmsEx = new JMSException(ex.getMessage());
            jmsEx.setLinkedException(ex);

            throw jmsEx;
        }
    }

    /**
     * Close message consumer.
     *
     * @see MessageConsumer#close()
     */
    public abstract void close() throws JMSException;

    /**
     * Returns the message listener of this consumer, or null if none is set.
     *
     * @return the currently established message listener
     */
    public javax.jms.MessageListener getMessageListener() throws JMSException
    {
        return listener;
    }

    /**
     * Returns the message selector string of this consumer.
     *
     * @return the currently established message selector
     */
    public java.lang.String getMessageSelector() throws JMSException
    {
        return selectorString;
    }

    /**
     * Package-level accessor.
     *
     * @return the message consumer's
     * {@link MessageConsumerQueue MessageConsumerQueue}
     * object.
     */
    MessageConsumerQueue getMessageQueue()
    {
        return messageQueue;
    }

    /**
     * Package-level accessor.
     *
     * @return session this message consumer is contained in
     */
    Session getSession()
    {
        return session;
    }

    /**
     * Package-level accessor.
     *
     * @return true if consumer has been closed.
     */
    boolean isClosed()
    {
        return closed;
    }

    /**
     * Implements
     * <code>javax.jms.MessageConsumer.receive()</code>.
     *
     * @return next message in queue
     */
    public javax.jms.Message receive() throws JMSException
    {
        // MODE_SYNC marks a synchronous receive. The session can reject it, for example when a
        // listener owns delivery.
        session.setListenerMode(Session.MODE_SYNC);
        return prepareForDelivery(getMessageQueue().nextMessage());
    }

    /**
     * Implements
     * <code>javax.jms.MessageConsumer.receive(long)</code>.
     *
     * @param timeout maximum time to wait for message
     * @return next message in queue
     */
    public javax.jms.Message receive(long timeout) throws JMSException
    {
        session.setListenerMode(Session.MODE_SYNC);
        return prepareForDelivery(getMessageQueue().nextMessage(timeout));
    }

    /**
     * Prepare for delivery; returns a copy of the message, or null if the
     * consumer is closed or there is no message.
     */
    javax.jms.Message prepareForDelivery(Message msg) throws JMSException
    {
        //This will check if the user closed the consumer:
        if (isClosed() == true || msg == null) return null;

        // The consumer is set on the original before cloning, so the clone's consumer is set again
        // explicitly. The original is the one the session records and acknowledges.
        msg.setConsumer(this);

        // The caller gets a copy. Later changes by the caller cannot alter the envelope that is
        // being tracked or acknowledged.
        Message msgClone = (Message)msg.clone();
        msgClone.setConsumer(this);

        // record the message with the session in client-acknowledge,
        // single-message-acknowledge and transacted sessions

        if ((acknowledgeMode == javax.jms.Session.CLIENT_ACKNOWLEDGE ||
            acknowledgeMode == Session.SINGLE_MESSAGE_ACKNOWLEDGE) ||
            session.getTransacted())
        {
            // The original is recorded, not the clone. A later acknowledge or commit then works on
            // the tracked envelope.
            session.getMessageBuffer().addMessage(msg);
        }

        // Outside client-style modes, the envelope is dispatched, and so acknowledged, immediately
        // before the message is returned.
        if (acknowledgeMode != javax.jms.Session.CLIENT_ACKNOWLEDGE &&
            acknowledgeMode != Session.SINGLE_MESSAGE_ACKNOWLEDGE)
        {
            dispatchEnvelope(msg.getEnvelope());
        }

        notifyDelivered(msg);
        return msgClone;
    }

    /**
     * Implements
     * <code>javax.jms.MessageConsumer.receiveNoWait()</code>.
     *
     * @return next message in queue
     */
    public javax.jms.Message receiveNoWait() throws JMSException
    {
        session.setListenerMode(Session.MODE_SYNC);

        Message msg = getMessageQueue().nextMessageIfAny();
        if (msg == null)
        {
            return null;
        }

        return prepareForDelivery(msg);
    }

    abstract void notifyDelivered(Message msg);

    /**
     * Implements
     * <code>javax.jms.MessageConsumer.setMessageListener()</code>.
     *
     * @param listener message listener
     */
    public void setMessageListener(javax.jms.MessageListener listener)
        throws JMSException
    {
        // MODE_ASYNC marks asynchronous delivery. Session.setListenerMode decides whether it
        // conflicts with synchronous receive.
        session.setListenerMode(Session.MODE_ASYNC);

        if (this.listener == null && listener != null)
        {
            // Installing the first listener releases messages that were already queued to it.
            messageQueue.signalPendingMessages();
        }
        else if (this.listener != null && listener == null)
        {
            // Removing the listener hands queued messages back so that receive() can take them.
            messageQueue.releaseAllMessages();
        }

        // The listener is assigned after the queue signal, so a signalled message may briefly see
        // the old listener value.
        this.listener = listener;
    }
}
