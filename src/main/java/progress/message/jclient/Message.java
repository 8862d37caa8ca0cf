package progress.message.jclient;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;
import progress.message.zclient.SubjectUtil;

/**
 * <code>javax.jms.Message</code> implementation.
 */
public class Message implements javax.jms.Message, Serializable, Cloneable
{
    // this is a generic envelope, which can represent all of the jms message
    // varieties.
    Envelope envelope;
    boolean acknowledgeRequired = false;

    boolean propertiesReadOnly = false;
    boolean bodyReadOnly = false;
    String jmsMessageId;
    // consumer is set using package-level interface
    MessageConsumer consumer;
    // kind of the current reply-to destination: TYPE_UNDEFINED, TYPE_QUEUE
    // or TYPE_TOPIC
    short replyToType = 0;

    /** Reply-to destination type is not known. */
    public static final short TYPE_UNDEFINED = 0;
    /** Reply-to destination is a queue. */
    public static final short TYPE_QUEUE = 1;
    /** Reply-to destination is a topic. */
    public static final short TYPE_TOPIC = 2;

    // message types - this is for a message's bodyType in an envelope

    /** Native message body type. */
    public static final short NATIVE_MESSAGE_TYPE = 0;
    /** <code>Message</code> body type. */
    public static final short BASE_MESSAGE_TYPE = 1;
    /** <code>BytesMessage</code> body type. */
    public static final short BYTES_MESSAGE_TYPE = 2;
    /** <code>MapMessage</code> body type. */
    public static final short MAP_MESSAGE_TYPE = 3;
    /** <code>ObjectMessage</code> body type. */
    public static final short OBJECT_MESSAGE_TYPE = 4;
    /** <code>StreamMessage</code> body type. */
    public static final short STREAM_MESSAGE_TYPE = 5;
    /** <code>TextMessage</code> body type. */
    public static final short TEXT_MESSAGE_TYPE = 6;
    /** <code>XMLMessage</code> body type. */
    public static final short XML_MESSAGE_TYPE = 7;

    /**
     * Constructor, uses base type.
     *
     * @see #Message(short)
     */
    public Message()
    {
        this(BASE_MESSAGE_TYPE);
    }

    /**
     * Constructor, copies a message from an envelope.
     *
     * @param envelope to be copied
     */
    Message(Envelope envelope)
    {
        // Takes a deep copy, so later changes to this message never reach the caller's envelope,
        // and changes to the caller's envelope never reach this message.
        this.envelope = (Envelope)envelope.deepClone();
    }

    /**
     * Constructor.
     *
     * @param messageType message type
     */
    public Message(short messageType)
    {
        // Starts from an empty body with a fresh property table. The body type alone decides which
        // wrapper fromEnvelope builds when the envelope is read back.
        envelope = new Envelope(new progress.message.zclient.Message());
        envelope.setBodyType(messageType);
    }

    /**
     * Implements
     * <code>javax.jms.Message.acknowledge()</code>.
     *
     * @see javax.jms.Message#acknowledge()
     */
    public void acknowledge() throws JMSException
    {
        // acknowledgement is handled by the session of the consumer
        if (consumer != null)
        {
            // The session acknowledges on the consumer's behalf. A message that was never given a
            // consumer, such as one built for sending, makes acknowledge() a no-op.
            consumer.getSession().acknowledgeMessage(this);
        }
    }

    /**
     * Implements
     * <code>javax.jms.Message.clearBody()</code>.
     *
     * @see javax.jms.Message#clearBody()
     */
    public void clearBody() throws JMSException
    {
        // The body becomes writable again, as with a new message. Properties and headers are kept,
        // because only the inner message object is replaced, and the new one takes the old one's
        // subject, where the destination is kept.
        bodyReadOnly = false;
        envelope.setMessage(new progress.message.zclient.Message(
            envelope.getMessage().getSubject()));
    }

    /**
     * Implements
     * <code>javax.jms.Message.clearProperties()</code>.
     *
     * @see javax.jms.Message#clearProperties()
     */
    public void clearProperties() throws JMSException
    {
        // Only the property table is emptied. Headers such as the destination, reply-to and
        // priority stay set.
        propertiesReadOnly = false;
        envelope.getProperties().clear();
    }

    /**
     * Clone the message; the envelope is deep-copied.
     *
     * @return a cloned message
     */
    public Object clone()
    {
        try
        {
            Message m = (Message)super.clone();
            // super.clone() copies fields shallowly, so without this line both copies would share
            // one envelope. The consumer, the read-only flags and the cached jmsMessageId are
            // still shared as values.
            m.envelope = (Envelope)this.envelope.deepClone();

            return m;
        }
        catch (CloneNotSupportedException e) // should not happen
        {
            // Message implements Cloneable, so super.clone() cannot throw here. The conversion
            // only satisfies the checked signature.
            throw new InternalError(e.getMessage());
        }
    }

    /**
     * Wraps an envelope as the appropriate message type for the envelope.
     *
     * @param envelope the envelope
     * @return the corresponding <code>Message</code>
     * @throws JMSException provider internal error
     */
    static Message fromEnvelope(Envelope envelope) throws JMSException
    {
        // Every body-type constant needs a case here. A new type without a case falls through to
        // MessageFormatException.
        switch (envelope.getBodyType())
        {
            case NATIVE_MESSAGE_TYPE:
                return new NativeMessage(envelope);
            case BASE_MESSAGE_TYPE:
                return new Message(envelope);
            case BYTES_MESSAGE_TYPE:
                return new BytesMessage(envelope);
            case MAP_MESSAGE_TYPE:
                try
                {
                    // Only the map constructor declares IOException. It is wrapped so callers see
                    // a JMSException, and the IOException stays reachable as the linked exception.
                    return new MapMessage(envelope);
                }
                catch (IOException e)
                {
                    JMSException ex = new JMSException(e.getMessage());
                    ex.setLinkedException(e);
                    throw ex;
                }
            case OBJECT_MESSAGE_TYPE:
                return new ObjectMessage(envelope);
            case STREAM_MESSAGE_TYPE:
                return new StreamMessage(envelope);
            case TEXT_MESSAGE_TYPE:
                return new TextMessage(envelope);
            case XML_MESSAGE_TYPE:
                return new XMLMessage(envelope);
        }

        // if we reach here, then the bodyType associated with the envelope is
        // not one of the defined types, so bail.
        throw new MessageFormatException(prAccessor.getString(
            "MSG_INVALID_BODY_TYPE"));
    }

    /**
     * Compares messageIDs for equality.
     *
     * @param obj the message to compare
     * @return true if the envelopes have the same messageID
     */
    public boolean equals(Object obj)
    {

        // two messages are taken to be equal when their original messageIDs
        // are equal.
        if (obj instanceof Message)
        {
            // Identity rests on the original message ID, not on getJMSMessageID(). A clone and its
            // source are therefore equal, and so is a redelivered copy if its envelope keeps the
            // same original ID. hashCode is not overridden, so hash-based collections may still
            // treat such equal messages as distinct.
            Message other = (Message)obj;
            try
            {
                if (envelope.getOriginalMessageID().equals(
                    other.getEnvelope().getOriginalMessageID()))
                {
                    return true;
                }
            }
            catch (Exception e)
            {
                // Any failure while comparing, including a null original ID on this side, makes
                // the two messages unequal instead of throwing.
                return false;
            }
        }
        return false;
    }

    /**
     * Implements
     * <code>javax.jms.Message.getBooleanProperty()</code>.
     *
     * @param name name of the property
     * @return property value
     * @throws JMSException cannot cast property type
     * @see javax.jms.Message#getBooleanProperty(String name)
     */
    public boolean getBooleanProperty(String name) throws JMSException
    {
        Object value = envelope.getProperties().get(name);
        if (value != null)
        {
            if (value instanceof Boolean)
            {
                return ((Boolean)value).booleanValue();
            }
            else if (value instanceof String)
            {
                // Boolean.valueOf is lenient: any string other than a case-insensitive "true", for
                // example "yes", reads as false and raises no format error.
                return Boolean.valueOf((String)value).booleanValue();
            }
        }
        else
        {
            // A missing property throws NullPointerException, not MessageFormatException. Callers
            // that expect only JMSException must test propertyExists first.
            throw new NullPointerException();
        }

        throw new MessageFormatException(prAccessor.getString(
            "MSG_TYPE_CONVERSN_INVALID"));
    }

    /**
     * Implements
     * <code>javax.jms.Message.getByteProperty()</code>.
     *
     * @param name name of the property
     * @return property value
     * @throws JMSException cannot cast property type
     * @see javax.jms.Message#getByteProperty(String name)
     */
    public byte getByteProperty(String name) throws JMSException
    {
        try
        {
            Object value = envelope.getProperties().get(name);
            if (value != null)
            {
                if (value instanceof Byte)
                {
                    return ((Byte)value).byteValue();
                }
                else if (value instanceof String)
                {
                    // String values are parsed, so "12" gives 12, while "300" or "abc" throw
                    // NumberFormatException, which the catch below turns into
                    // MessageFormatException.
                    return Byte.valueOf((String)value).byteValue();
                }
            }
            else
            {
                throw new NullPointerException();
            }

            throw new MessageFormatException(prAccessor.getString(
                "MSG_TYPE_CONVERSN_INVALID"));
        }
        catch (NumberFormatException e)
        {
            throw new MessageFormatException(prAccessor.getString(
                "MSG_TYPE_CONVERSN_INVALID"));
        }
    }

    /**
     * Message consumer package-level accessor.
     *
     * @return this message's consumer
     */
    MessageConsumer getConsumer()
    {
        return consumer;
    }

    /**
     * Implements
     * <code>javax.jms.Message.getDoubleProperty()</code>.
     *
     * @param name name of the property
     * @return property value
     * @throws JMSException cannot cast property type
     * @see javax.jms.Message#getDoubleProperty(String name)
     */
    public double getDoubleProperty(String name) throws JMSException
    {
        try
        {
            Object value = envelope.getProperties().get(name);
            if (value != null)
            {
                // Widening is only allowed upward: a Float widens to double, but integer types are
                // rejected even though they would convert.
                if (value instanceof Double || value instanceof Float)
                {
                    return ((Number)value).doubleValue();
                }
                else if (value instanceof String)
                {
                    return Double.valueOf((String)value).doubleValue();
                }
            }
            else
            {
                throw new NullPointerException();
            }

            throw new MessageFormatException(prAccessor.getString(
                "MSG_TYPE_CONVERSN_INVALID"));
        }
        catch (NumberFormatException e)
        {
            throw new MessageFormatException(prAccessor.getString(
                "MSG_TYPE_CONVERSN_INVALID"));
        }
    }

    /**
     * Envelope package-level accessor.
     *
     * @return the backing envelope
     */
    Envelope getEnvelope()
    {
        return envelope;
    }

    /**
     * Implements
     * <code>javax.jms.Message.getFloatProperty()</code>.
     *
     * @param name name of the property
     * @return property value
     * @throws JMSException cannot cast property type
     * @see javax.jms.Message#getFloatProperty(String name)
     */
    public float getFloatProperty(String name) throws JMSException
    {
        try
        {
            Object value = envelope.getProperties().get(name);
            if (value != null)
            {
                // Only Float or a numeric String are accepted. A stored Double is rejected rather
                // than narrowed, which keeps precision from being lost silently.
                if (value instanceof Float)
                {
                    return ((Number)value).floatValue();
                }
                else if (value instanceof String)
                {
                    return Float.valueOf((String)value).floatValue();
                }
            }
            else
            {
                throw new NullPointerException();
            }

            throw new MessageFormatException(prAccessor.getString(
                "MSG_TYPE_CONVERSN_INVALID"));
        }
        catch (NumberFormatException e)
        {
            throw new MessageFormatException(prAccessor.getString(
                "MSG_TYPE_CONVERSN_INVALID"));
        }
    }

    /**
     * Implements
     * <code>javax.jms.Message.getIntProperty()</code>.
     *
     * @param name name of the property
     * @return property value
     * @throws JMSException cannot cast property type
     * @see javax.jms.Message#getIntProperty(String name)
     */
    public int getIntProperty(String name) throws JMSException
    {
        try
        {
            Object value = envelope.getProperties().get(name);
            if (value != null)
            {
                // Integer, Short and Byte widen to int. Long is refused, because values above
                // Integer.MAX_VALUE would overflow.
                if (value instanceof Integer || value instanceof Short ||
                    value instanceof Byte)
                {
                    return ((Number)value).intValue();
                }
                else if (value instanceof String)
                {
                    return Integer.valueOf((String)value).intValue();
                }
            }
            else
            {
                throw new NullPointerException();
            }

            throw new MessageFormatException(prAccessor.getString(
                "MSG_TYPE_CONVERSN_INVALID"));
        }
        catch (NumberFormatException e)
        {
            throw new MessageFormatException(prAccessor.getString(
                "MSG_TYPE_CONVERSN_INVALID"));
        }
    }

    /**
     * Implements
     * <code>javax.jms.Message.getJMSCorrelationID()</code>.
     *
     * @return correlation ID
     * @throws JMSException problem
     * @see javax.jms.Message#getJMSCorrelationID()
     */
    public String getJMSCorrelationID() throws JMSException
    {
        return envelope.getCorrelationID();
    }

    /**
     * Implements
     * <code>javax.jms.Message.getJMSCorrelationIDAsBytes()</code>.
     *
     * @return correlation ID as an array of bytes
     * @throws JMSException problem
     * @see javax.jms.Message#getJMSCorrelationIDAsBytes()
     */
    public byte[] getJMSCorrelationIDAsBytes() throws JMSException
    {
        String correlationID = envelope.getCorrelationID();
        // The bytes come from String.getBytes() with the platform default charset. This
        // round-trips with setJMSCorrelationIDAsBytes only if both sides use the same charset, and
        // non-text bytes may not survive.
        return correlationID == null ? null : correlationID.getBytes();
    }

    /**
     * Implements
     * <code>javax.jms.Message.getJMSDeliveryMode()</code>.
     *
     * @return delivery mode
     * @throws JMSException problem
     * @see javax.jms.Message#getJMSDeliveryMode()
     */
    public int getJMSDeliveryMode() throws JMSException
    {
        // Persistence is checked first, so a label that is both persistent and discardable reports
        // PERSISTENT.
        if (envelope.getLabel().isPersistent())
        {
            return javax.jms.DeliveryMode.PERSISTENT;
        }
        else if (envelope.isDiscardable())
            {
                // DISCARDABLE is a provider-specific mode outside javax.jms.DeliveryMode. Portable
                // callers will only expect PERSISTENT or NON_PERSISTENT.
                return DeliveryMode.DISCARDABLE;
            }
        else
        {
            return javax.jms.DeliveryMode.NON_PERSISTENT;
        }
    }

    /**
     * Implements
     * <code>javax.jms.Message.getJMSDestination()</code>.
     *
     * @return message destination
     * @throws JMSException problem
     * @see javax.jms.Message#getJMSDestination()
     */
    public Destination getJMSDestination() throws JMSException
    {
        // the destination is taken from the message subject or, if there is
        // none, from the destination address of the envelope.

        String subject = envelope.getMessage().getSubject();
        // The subject takes priority. The destination address is only read, through crackDestAddr,
        // when no subject was ever set.
        if (subject == null)
        {
            if (envelope.getDestAddr() == null)
            {
                // no destination set
                return null;
            }
            else
            {
                subject = SubjectUtil.crackDestAddr(envelope.getDestAddr(),
                    0);
            }
        }
        String routing = envelope.getRouting();

        // A routing value is written as a "routing::" prefix on the name. For example, routing
        // "nodeA" and subject "$Q.orders" give Queue "nodeA::orders".
        String ps = routing == null ? "" : routing + "::";

        // "$Q." is the queue marker written by setJMSDestination. Any other subject is treated as
        // a topic name, with the prefix kept as is.
        if (subject.startsWith("$Q."))
        {
            return new Queue(ps + subject.substring(
                "$Q.".length()), true);
        }

        return new Topic(ps + subject, true);
    }

    /**
     * Implements
     * <code>javax.jms.Message.getJMSExpiration()</code>.
     *
     * @return message expiration
     * @throws JMSException problem
     * @see javax.jms.Message#getJMSExpiration()
     */
    public long getJMSExpiration() throws JMSException
    {
        Date exp = envelope.getLabel().getExpiration();
        if (exp != null)
        {
            return exp.getTime();
        }

        // Returns 0 when no expiration date is stored, matching the JMS convention of 0 for never
        // expires. setJMSExpiration stores 0 or negative values as null.
        return 0;
    }

    /**
     * Implements
     * <code>javax.jms.Message.getJMSMessageID()</code>.
     *
     * @return JMS message ID
     * @throws JMSException problem
     * @see javax.jms.Message#getJMSMessageID()
     */
    public String getJMSMessageID() throws JMSException
    {
        // Computed once and cached. A later change to the envelope's message ID is not reflected
        // unless setJMSMessageID resets the cache, and null does reset it.
        if (jmsMessageId == null)
        {
            // Adds the "ID:" prefix that JMS requires on message IDs, for example envelope ID "42"
            // becomes "ID:42".
            jmsMessageId =
                "ID:" + envelope.getMessageID();
        }
        return jmsMessageId;
    }

    /**
     * Implements
     * <code>javax.jms.Message.getJMSPriority()</code>.
     *
     * @return priority
     * @throws JMSException problem
     * @see javax.jms.Message#getJMSPriority()
     */
    public int getJMSPriority() throws JMSException
    {
        return envelope.getLabel().getPriority();
    }

    /**
     * Implements
     * <code>javax.jms.Message.getJMSRedelivered()</code>.
     *
     * @return redeliver status
     * @throws JMSException problem
     * @see javax.jms.Message#getJMSRedelivered()
     */
    public boolean getJMSRedelivered() throws JMSException
    {
        // Redelivered corresponds to the envelope's successor flag. setJMSRedelivered writes that
        // same flag.
        return envelope.isSuccessor();
    }

    /**
     * Implements
     * <code>javax.jms.Message.getJMSReplyTo()</code>.
     *
     * @return destination reference for a reply to this message
     * @throws JMSException problem
     * @see javax.jms.Message#getJMSReplyTo()
     */
    public Destination getJMSReplyTo() throws JMSException
    {
        // a reply-to starting with the queue prefix names a queue, anything
        // else a topic.
        String replyTo = envelope.getReplyTo();
        // Both null and an empty string mean that no reply-to was set.
        if (replyTo != null && replyTo.length() != 0)
        {
            if (replyTo.startsWith("$Q."))
            {
                // The getter also records replyToType, so the field follows the last read as well
                // as the last write.
                replyToType = TYPE_QUEUE;
                // The "$Q." marker is stripped, so the Queue gets the bare name. Unlike
                // getJMSDestination, no routing prefix is added here.
                return new Queue(replyTo.substring("$Q.".
                    length()), true);
            }
            else
            {
                replyToType = TYPE_TOPIC;
                return new Topic(replyTo, true);
            }
        }

        replyToType = TYPE_UNDEFINED;
        return null;
    }

    /**
     * Implements
     * <code>javax.jms.Message.getJMSTimestamp()</code>.
     *
     * @return message timestamp
     * @throws JMSException problem
     * @see javax.jms.Message#getJMSTimestamp()
     */
    public long getJMSTimestamp() throws JMSException
    {
        return envelope.getTimestamp();
    }

    /**
     * Implements
     * <code>javax.jms.Message.getJMSType()</code>.
     *
     * @return JMS type
     * @throws JMSException problem
     * @see javax.jms.Message#getJMSType()
     */
    public String getJMSType() throws JMSException
    {
        return envelope.getType();
    }

    /**
     * Implements
     * <code>javax.jms.Message.getLongProperty()</code>.
     *
     * @param name name of the property
     * @return property value
     * @throws JMSException cannot cast property type
     * @see javax.jms.Message#getLongProperty(String name)
     */
    public long getLongProperty(String name) throws JMSException
    {
        try
        {
            Object value = envelope.getProperties().get(name);
            if (value != null)
            {
                // All integral wrappers widen to long. Float and Double are refused, so fractional
                // values are never truncated.
                if (value instanceof Long || value instanceof Integer ||
                    value instanceof Short || value instanceof Byte)
                {
                    return ((Number)value).longValue();
                }
                else if (value instanceof String)
                {
                    return Long.valueOf((String)value).longValue();
                }
            }
            else
            {
                throw new NullPointerException();
            }

            throw new MessageFormatException(prAccessor.getString(
                "MSG_TYPE_CONVERSN_INVALID"));
        }
        catch (NumberFormatException e)
        {
            throw new MessageFormatException(prAccessor.getString(
                "MSG_TYPE_CONVERSN_INVALID"));
        }
    }

    /**
     * Implements
     * <code>javax.jms.Message.getObjectProperty()</code>.
     *
     * @param name name of the property
     * @return property value
     * @throws JMSException cannot cast property type
     * @see javax.jms.Message#getObjectProperty(String name)
     */
    public Object getObjectProperty(String name) throws JMSException
    {
        // Returns the stored object itself, or null if the property is unset. No type conversion
        // is applied.
        return envelope.getProperties().get(name);
    }

    /**
     * Returns the table holding this message's properties.
     *
     * @return the property table
     */
    public Hashtable getProperties()
    {
        // Exposes the live table. Writes through it bypass both the read-only check and the type
        // check in setObjectProperty.
        return envelope.getProperties();
    }

    /**
     * Implements
     * <code>javax.jms.Message.getPropertyNames()</code>.
     *
     * @return enumeration of property names
     * @throws JMSException cannot make property names
     * @see javax.jms.Message#getPropertyNames()
     */
    public Enumeration getPropertyNames() throws JMSException
    {
        // The keys are enumerated from the live Hashtable, so changing properties during the
        // enumeration can skip or repeat names.
        return envelope.getProperties().keys();
    }

    /**
     * Implements
     * <code>javax.jms.Message.getShortProperty()</code>.
     *
     * @param name name of the property
     * @return property value
     * @throws JMSException cannot cast property type
     * @see javax.jms.Message#getShortProperty(String name)
     */
    public short getShortProperty(String name) throws JMSException
    {
        try
        {
            Object value = envelope.getProperties().get(name);
            if (value != null)
            {
                // Only Short and Byte narrow-free into short. Integer is rejected even when its
                // value would fit.
                if (value instanceof Short || value instanceof Byte)
                {
                    return ((Number)value).shortValue();
                }
                else if (value instanceof String)
                {
                    return Short.valueOf((String)value).shortValue();
                }
            }
            else
            {
                throw new NullPointerException();
            }

            throw new MessageFormatException(prAccessor.getString(
                "MSG_TYPE_CONVERSN_INVALID"));
        }
        catch (NumberFormatException e)
        {
            throw new MessageFormatException(prAccessor.getString(
                "MSG_TYPE_CONVERSN_INVALID"));
        }
    }

    /**
     * Implements
     * <code>javax.jms.Message.getStringProperty()</code>.
     *
     * @param name name of the property
     * @return property value
     * @throws JMSException cannot cast property type
     * @see javax.jms.Message#getStringProperty(String name)
     */
    public String getStringProperty(String name) throws JMSException
    {
        // a property that is not set reads as null

        Object value = envelope.getProperties().get(name);
        // Unlike the primitive getters, a missing property here returns null instead of throwing.
        if (value == null)
        {
            return null;
        }
        else if (value instanceof String)
        {
            return (String)value;
        }
        else if (value instanceof Boolean)
        {
            return value.toString();
        }
        else if (value instanceof Number)
        {
            return value.toString();
        }

        throw new MessageFormatException(prAccessor.getString(
            "MSG_TYPE_CONVERSN_INVALID"));
    }

    /**
     * Writes the message body into the envelope before sending; does nothing for a plain
     * message, whose body is already there.
     *
     * @throws JMSException provider internal error
     */
    void writeBody() throws JMSException
    {
    }

    /**
     * Implements
     * <code>javax.jms.Message.propertyExists()</code>.
     *
     * @param name name of the property
     * @return true if the property exists
     * @throws JMSException cannot cast property type
     * @see javax.jms.Message#propertyExists(String name)
     */
    public boolean propertyExists(String name) throws JMSException
    {
        // Hashtable cannot hold null values, so a key being present always means a non-null value
        // is present.
        return envelope.getProperties().containsKey(name);
    }

    /**
     * Sets whether or not the body is read-only.
     *
     * @param bodyReadOnly is read-only
     */
    void setBodyReadOnly(boolean bodyReadOnly)
    {
        this.bodyReadOnly = bodyReadOnly;
    }

    /**
     * Implements
     * <code>javax.jms.Message.setBooleanProperty()</code>.
     *
     * @param name name of the property
     * @param value value of the property
     * @throws JMSException property is read-only
     * @see javax.jms.Message#setBooleanProperty(String name, boolean value)
     */
    public void setBooleanProperty(String name, boolean value)
        throws JMSException
    {
        // Every typed setter checks this flag first, so a failed call leaves the existing property
        // untouched.
        if (propertiesReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString(
            "MSG_PROPS_READ_ONLY"));
        }

        // Java boxing wrappers are stored, so the typed getters above can match the value back by
        // class.
        envelope.getProperties().put(name, new Boolean(value));
    }

    /**
     * Implements
     * <code>javax.jms.Message.setByteProperty()</code>.
     *
     * @param name name of the property
     * @param value value of the property
     * @throws JMSException property is read-only
     * @see javax.jms.Message#setByteProperty(String name, byte value)
     */
    public void setByteProperty(String name, byte value) throws JMSException
    {
        if (propertiesReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString(
            "MSG_PROPS_READ_ONLY"));
        }

        envelope.getProperties().put(name, new Byte(value));
    }

    /**
     * Package-level consumer accessor.
     *
     * @param consumer the consumer to associate with this message
     */
    void setConsumer(MessageConsumer consumer)
    {
        this.consumer = consumer;
    }

    /**
     * Implements
     * <code>javax.jms.Message.setDoubleProperty()</code>.
     *
     * @param name name of the property
     * @param value value of the property
     * @throws JMSException property is read-only
     * @see javax.jms.Message#setDoubleProperty(String name, double value)
     */
    public void setDoubleProperty(String name, double value) throws JMSException
    {
        if (propertiesReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString(
            "MSG_PROPS_READ_ONLY"));
        }

        envelope.getProperties().put(name, new Double(value));
    }

    /**
     * Implements
     * <code>javax.jms.Message.setFloatProperty()</code>.
     *
     * @param name name of the property
     * @param value value of the property
     * @throws JMSException property is read-only
     * @see javax.jms.Message#setFloatProperty(String name, float value)
     */
    public void setFloatProperty(String name, float value) throws JMSException
    {
        if (propertiesReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString(
            "MSG_PROPS_READ_ONLY"));
        }

        envelope.getProperties().put(name, new Float(value));
    }

    /**
     * Implements
     * <code>javax.jms.Message.setIntProperty()</code>.
     *
     * @param name name of the property
     * @param value value of the property
     * @throws JMSException property is read-only
     * @see javax.jms.Message#setIntProperty(String name, int value)
     */
    public void setIntProperty(String name, int value) throws JMSException
    {
        if (propertiesReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString(
            "MSG_PROPS_READ_ONLY"));
        }

        envelope.getProperties().put(name, new Integer(value));
    }

    /**
     * Implements
     * <code>javax.jms.Message.setJMSCorrelationID()</code>.
     *
     * @param correlationID correlation string
     * @throws JMSException problem
     * @see javax.jms.Message#setJMSCorrelationID(String correlationID)
     */
    public void setJMSCorrelationID(String correlationID) throws JMSException
    {
        envelope.setCorrelationID(correlationID);
    }

    /**
     * Implements
     * <code>javax.jms.Message.setJMSCorrelationIDAsBytes()</code>.
     *
     * @param correlationID correlation bytes
     * @throws JMSException problem
     * @see javax.jms.Message#setJMSCorrelationIDAsBytes(byte[] correlationID)
     */
    public void setJMSCorrelationIDAsBytes(byte[] correlationID)
        throws JMSException
    {
        envelope.setCorrelationID(new String(correlationID));
    }

    /**
     * Implements
     * <code>javax.jms.Message.setJMSDeliveryMode()</code>.
     *
     * @param deliveryMode delivery mode
     * @throws JMSException problem
     * @see javax.jms.Message#setJMSDeliveryMode(int deliveryMode)
     */
    public void setJMSDeliveryMode(int deliveryMode) throws JMSException
    {
        // Any mode other than PERSISTENT clears persistence, including unknown integers.
        if (deliveryMode == javax.jms.DeliveryMode.PERSISTENT)
        {
            envelope.getLabel().setPersistent(true);
        }
        else
        {
            envelope.getLabel().setPersistent(false);
        }
        // The discardable flag is only ever set here, never cleared. Switching from DISCARDABLE
        // back to NON_PERSISTENT leaves the envelope discardable.
        if (deliveryMode == DeliveryMode.DISCARDABLE)
        {
            envelope.setDiscardable(true);
        }
    }

    /**
     * Implements
     * <code>javax.jms.Message.setJMSDestination()</code>.
     *
     * @param destination destination
     * @throws JMSException problem
     * @see javax.jms.Message#setJMSDestination(Destination destination)
     */
    public void setJMSDestination(Destination destination) throws JMSException
    {
        // This tests for the provider's Topic class. Any other Destination, including a foreign
        // javax.jms.Topic, goes down the queue branch, and DestinationUtil decides there whether
        // it is accepted.
        if (destination instanceof Topic)
        {
            try
            {
                // No routing is set on the topic path, so a routing value left over from an
                // earlier queue destination stays on the envelope.
                envelope.getMessage().setSubject(
                    ((Topic)destination).getTopicName());
            }
            catch (ClassCastException e)
            {
                throw new InvalidDestinationException(prAccessor.getString(
                    "MSG_DEST_NOT_TOPIC"));
            }
        }
        else
        {
            try
            {
                // Routing and the local name are stored apart, and the "$Q." prefix is added.
                // getJMSDestination puts them back together as "routing::name".
                envelope.setRouting(DestinationUtil.getDestinationRoutingPrefix(
                    destination));
                envelope.getMessage().setSubject("$Q." +
                    DestinationUtil.getDestinationLocalName(destination));
            }
            catch (ClassCastException e)
            {
                throw new InvalidDestinationException(prAccessor.getString(
                    "MSG_DEST_NOT_Q"));
            }
        }
    }

    /**
     * Implements
     * <code>javax.jms.Message.setJMSExpiration()</code>.
     *
     * @param expiration expiration value
     * @throws JMSException problem
     * @see javax.jms.Message#setJMSExpiration(long expiration)
     */
    public void setJMSExpiration(long expiration) throws JMSException
    {
        Date d = null;

        // a value of 0 or less means 'never expire', which is stored as null.

        if (expiration > 0)
        {
            // Values of 0 or less never create a Date, so a negative or zero time reads back as 0
            // from getJMSExpiration.
            d = new Date(expiration);
        }

        envelope.getLabel().setExpiration(d);
    }

    /**
     * Implements
     * <code>javax.jms.Message.setJMSMessageID()</code>.
     *
     * @param id message ID
     * @throws JMSException problem
     * @see javax.jms.Message#setJMSMessageID(String id)
     */
    public void setJMSMessageID(String id) throws JMSException
    {
        // Only the cached JMS ID changes. The envelope's message ID, which equals() uses, is not
        // affected, and null makes the next get rebuild the ID from the envelope.
        jmsMessageId = id;
    }

    /**
     * Implements
     * <code>javax.jms.Message.setJMSPriority()</code>.
     *
     * @param priority priority
     * @throws JMSException problem
     * @see javax.jms.Message#setJMSPriority(int priority)
     */
    public void setJMSPriority(int priority) throws JMSException
    {
        // Keeps the low 8 bits only. For example, 4 stays 4 and 260 becomes 4, and the range 0 to
        // 9 is not enforced.
        envelope.getLabel().setPriority((byte)(priority & 0xff));
    }

    /**
     * Implements
     * <code>javax.jms.Message.setJMSRedelivered()</code>.
     *
     * @param redelivered redelivered flag
     * @throws JMSException problem
     * @see javax.jms.Message#setJMSRedelivered(boolean redelivered)
     */
    public void setJMSRedelivered(boolean redelivered) throws JMSException
    {
        envelope.setSuccessor(redelivered);
    }

    /**
     * Implements
     * <code>javax.jms.Message.setJMSReplyTo()</code>.
     *
     * @param replyTo destination
     * @throws JMSException problem
     * @see javax.jms.Message#setJMSReplyTo(Destination replyTo)
     */
    public void setJMSReplyTo(Destination replyTo) throws JMSException
    {
        String qName = null;
        String topicName = null;
        Topic topic = null;

        // A null reply-to clears the envelope entry, but the old replyToType value is left in
        // place.
        if (replyTo == null)
        {
            envelope.setReplyTo(null);
            return;
        }

        if (replyTo instanceof javax.jms.Topic)
        {
            // A foreign javax.jms.Topic is read through the interface too.
            topicName = ((javax.jms.Topic)replyTo).getTopicName();
            if (!(replyTo instanceof Topic))
            {
                // The Topic built here is never used. Only topicName is stored.
                topic = new Topic(topicName);
            }

            envelope.setReplyTo(topicName);
            replyToType = TYPE_TOPIC;
        }
        else if (replyTo instanceof javax.jms.Queue)
            {
                // A foreign javax.jms.Queue is read through the interface too.
                qName = ((javax.jms.Queue)replyTo).getQueueName();
                // The "$Q." marker is how getJMSReplyTo tells a queue apart from a topic, so it
                // must match the check done there.
                envelope.setReplyTo("$Q." + qName);
                replyToType = TYPE_QUEUE;
            }
        else
        {
            throw new InvalidDestinationException(prAccessor.getString(
                "MSG_UNKNOWN_DEST_TYPE") + replyTo.getClass().getName());
        }
    }

    /**
     * Implements
     * <code>javax.jms.Message.setJMSTimestamp()</code>.
     *
     * @param timestamp timestamp
     * @throws JMSException problem
     * @see javax.jms.Message#setJMSTimestamp(long timestamp)
     */
    public void setJMSTimestamp(long timestamp) throws JMSException
    {
        envelope.setTimestamp(timestamp);
    }

    /**
     * Implements
     * <code>javax.jms.Message.setJMSType()</code>.
     *
     * @param type JMS type
     * @throws JMSException problem
     * @see javax.jms.Message#setJMSType(String type)
     */
    public void setJMSType(String type) throws JMSException
    {
        envelope.setType(type);
    }

    /**
     * Implements
     * <code>javax.jms.Message.setLongProperty()</code>.
     *
     * @param name name of the property
     * @param value value of the property
     * @throws JMSException property is read-only
     * @see javax.jms.Message#setLongProperty(String name, long value)
     */
    public void setLongProperty(String name, long value) throws JMSException
    {
        if (propertiesReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString(
            "MSG_PROPS_READ_ONLY"));
        }

        envelope.getProperties().put(name, new Long(value));
    }

    /**
     * Package-level envelope message ID setter.
     *
     * @param sendMachine send machine
     * @param sendUpTime uptime
     * @param sendInstance instance
     */
    void setEnvelopeMessageID(long sendMachine, long sendUpTime,
        String sendInstance)
    {
        // This is the ID that getJMSMessageID wraps. A value already cached in jmsMessageId is not
        // refreshed.
        envelope.setMessageID(sendMachine, sendUpTime, sendInstance);
    }

    /**
     * Implements
     * <code>javax.jms.Message.setObjectProperty()</code>.
     *
     * @param name name of the property
     * @param value value of the property
     * @throws JMSException property is read-only
     * @see javax.jms.Message#setObjectProperty(String name, Object value)
     */
    public void setObjectProperty(String name, Object value)
        throws JMSException
    {
        if (propertiesReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString(
            "MSG_PROPS_READ_ONLY"));
        }

        // only the primitive wrapper types and String are valid property
        // values; anything else non-null is a format error.

        if (value instanceof Boolean || value instanceof Byte ||
            value instanceof Short || value instanceof Integer ||
            value instanceof Long || value instanceof Float ||
            value instanceof Double || value instanceof String)
        {

            // The object is stored as given, not copied. The permitted types are all immutable.
            envelope.getProperties().put(name, value);

            return;
        }
        else if (value != null)
        {
            throw new MessageFormatException(prAccessor.getString(
                "MSG_INVALID_OBJ_TYPE"));
        }
        else
        {
            // removing the property instead of adding it
            if (envelope.getProperties().get(name) != null)
            {
                envelope.getProperties().remove(name);
            }
        }
    }

    /**
     * Package-level properties-read-only setter.
     *
     * @param propertiesReadOnly should properties be read-only
     */
    void setPropertiesReadOnly(boolean propertiesReadOnly)
    {
        this.propertiesReadOnly = propertiesReadOnly;
    }

    /**
     * Implements
     * <code>javax.jms.Message.setShortProperty()</code>.
     *
     * @param name name of the property
     * @param value value of the property
     * @throws JMSException property is read-only
     * @see javax.jms.Message#setShortProperty(String name, short value)
     */
    public void setShortProperty(String name, short value) throws JMSException
    {
        if (propertiesReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString(
            "MSG_PROPS_READ_ONLY"));
        }

        envelope.getProperties().put(name, new Short(value));
    }

    /**
     * Implements
     * <code>javax.jms.Message.setStringProperty()</code>.
     *
     * @param name name of the property
     * @param value value of the property
     * @throws JMSException property is read-only
     * @see javax.jms.Message#setStringProperty(String name, String value)
     */
    public void setStringProperty(String name, String value) throws JMSException
    {
        if (propertiesReadOnly)
        {
            throw new MessageNotWriteableException(prAccessor.getString(
            "MSG_PROPS_READ_ONLY"));
        }

        // a null value removes the property

        if (value == null)
        {
            // removing the property instead of adding it
            if (envelope.getProperties().get(name) != null)
            {
                envelope.getProperties().remove(name);
            }
        }
        else
        {
            envelope.getProperties().put(name, value);
        }
    }
}
