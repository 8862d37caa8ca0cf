package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Implements
 * <code>javax.jms.MessageProducer</code>.
 */
public abstract class MessageProducer implements javax.jms.MessageProducer
{
    /** Default priority of messages. */
    static final int DEFAULT_PRIORITY = 4;

    Session session;
    long timeToLive;
    /**
     * Producers default to NON_PERSISTENT and priority 4. These are the values used when a send
     * does not override them.
     */
    int deliveryMode = javax.jms.DeliveryMode.NON_PERSISTENT;
    int priority = DEFAULT_PRIORITY;
    boolean disableMessageId = false;
    boolean disableMessageTimestamp = false;
    protected boolean supportsAsync = false;

    /**
     * The standard constructor.
     *
     * @param session associated session
     */
    public MessageProducer(Session session)
    {
        this.session = session;
        // Async support is read once from the connection at construction.
        supportsAsync = this.session.connection.supportsAsync();
    }

    /**
     * Implements
     * <code>javax.jms.MessageProducer.close()</code>.
     *
     * @see MessageProducer#close()
     */
    public void close() throws JMSException
    {
        // nothing to release
    }

    /**
     * Implements
     * <code>javax.jms.MessageProducer.getDeliveryMode()</code>.
     *
     * @return delivery mode
     * @see javax.jms.MessageProducer#getDeliveryMode()
     */
    public int getDeliveryMode() throws JMSException
    {
        return deliveryMode;
    }

    /**
     * Implements
     * <code>javax.jms.MessageProducer.getDisableMessageID()</code>.
     *
     * @return messageID disable
     * @see javax.jms.MessageProducer#getDisableMessageID()
     */
    public boolean getDisableMessageID() throws JMSException
    {
        return disableMessageId;
    }

    /**
     * Implements
     * <code>javax.jms.MessageProducer.getDisableMessageTimestamp()</code>.
     *
     * @return timestamp disable
     * @see javax.jms.MessageProducer#getDisableMessageTimestamp()
     */
    public boolean getDisableMessageTimestamp() throws JMSException
    {
        return disableMessageTimestamp;
    }

    /**
     * Implements
     * <code>javax.jms.MessageProducer.getPriority()</code>.
     *
     * @return priority
     * @see javax.jms.MessageProducer#getPriority()
     */
    public int getPriority() throws JMSException
    {
        return priority;
    }

    /**
     * Implements
     * <code>javax.jms.MessageProducer.getTimeToLive()</code>.
     *
     * @return lifetime
     * @see javax.jms.MessageProducer#getTimeToLive()
     */
    public long getTimeToLive() throws JMSException
    {
        return timeToLive;
    }

    /**
     * Implements
     * <code>javax.jms.MessageProducer.setDeliveryMode()</code>.
     *
     * @param deliveryMode delivery mode
     * @see javax.jms.MessageProducer#setDeliveryMode(int deliveryMode)
     */
    public void setDeliveryMode(int deliveryMode) throws JMSException
    {
        // The value is stored unchecked. Any integer is accepted, including the provider's
        // DISCARDABLE mode.
        this.deliveryMode = deliveryMode;
    }

    /**
     * Implements
     * <code>javax.jms.MessageProducer.setDisableMessageID()</code>.
     *
     * @param disableMessageId messageID disable
     * @see javax.jms.MessageProducer#setDisableMessageID(boolean disableMessageId)
     */
    public void setDisableMessageID(boolean disableMessageId)
        throws JMSException
    {
        this.disableMessageId = disableMessageId;
    }

    /**
     * Implements
     * <code>javax.jms.MessageProducer.setDisableMessageTimestamp()</code>.
     *
     * @param disableMessageTimestamp timestamp disable
     * @see javax.jms.MessageProducer#setDisableMessageTimestamp(boolean disableMessageTimestamp)
     */
    public void setDisableMessageTimestamp(boolean disableMessageTimestamp)
        throws JMSException
    {
        this.disableMessageTimestamp = disableMessageTimestamp;
    }

    /**
     * Implements
     * <code>javax.jms.MessageProducer.setPriority()</code>.
     *
     * @param priority priority
     * @see javax.jms.MessageProducer#setPriority(int priority)
     */
    public void setPriority(int priority) throws JMSException
    {
        // The range is not checked here. Message.setJMSPriority later keeps only the low 8 bits.
        this.priority = priority;
    }

    /**
     * Implements
     * <code>javax.jms.MessageProducer.setTimeToLive()</code>.
     *
     * @param timeToLive lifetime
     * @see javax.jms.MessageProducer#setTimeToLive(long timeToLive)
     */
    public void setTimeToLive(long timeToLive) throws JMSException
    {
        // The value is stored unchecked. Its meaning, such as 0 for unlimited, depends on the send
        // code that reads it.
        this.timeToLive = timeToLive;
    }
}
