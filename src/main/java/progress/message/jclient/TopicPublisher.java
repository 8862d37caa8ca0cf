package progress.message.jclient;

import javax.jms.JMSException;

import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.prAccessor;

/**
 * A TopicPublisher sends messages of all types to a Topic.
 * The default destination for the TopicPublisher is that which is used
 * to construct the TopicPublisher.
 * If the publisher has no default destination, the publish call
 * specifies the Topic.
 * This class implements the <code>javax.jms.TopicPublisher</code> interface.	
 *
 *	@see javax.jms.TopicPublisher
 */
public class TopicPublisher extends MessageProducer 
	implements javax.jms.TopicPublisher
{
	/**
	 * A null topic means the publisher is unidentified: only the overloads that take a topic may
	 * be used.
	 */
	javax.jms.Topic topic;	
	private long producerId;
	private String producerName;

	/**	 * Constructs a TopicPublisher.
	 *
	 *	@param			session		The TopicSession
	 * @param         topic Topic to publish to, null if unidentified.
	 *	@exception		JMSException
	 *
	 */
	public TopicPublisher(
		TopicSession session, javax.jms.Topic topic ) throws JMSException
	{
		super( session );
 
		this.topic = topic; 
		// The connection id and prefix are taken once here and used in every message ID this
		// publisher assigns.
		producerId = this.session.connection.getConnectionId();
		producerName = this.session.connection.getEmptyPrefix();
		session.addPublisher(this);
	}

	// implement javax.jms.TopicPublisher interface methods

	/** 
	 *  Closes the TopicPublisher.
	 *
	 * @exception  JMSException  Closed due to an internal error.
     *
	 */
	public void close() throws JMSException 
	{
		((TopicSession)this.session).removePublisher(this);
	}


	/**	 *  Gets the default Topic associated with this TopicPublisher.
     *
	 *	@return         the default Topic
	 * @exception  JMSException  Closed due to an internal error.
     *
	 */
	public javax.jms.Topic getTopic() throws JMSException 
	{
		return this.topic;
	}

	// implement the JMS 1.1 javax.jms.MessageProducer methods: each send is a publish

	public javax.jms.Destination getDestination() throws JMSException
	{
		return getTopic();
	}

	public void send(javax.jms.Message message) throws JMSException
	{
		publish(message);
	}

	public void send(javax.jms.Message message, int deliveryMode, int priority, long timeToLive)
		throws JMSException
	{
		publish(message, deliveryMode, priority, timeToLive);
	}

	public void send(javax.jms.Destination destination, javax.jms.Message message)
		throws JMSException
	{
		publish((javax.jms.Topic)destination, message);
	}

	public void send(javax.jms.Destination destination, javax.jms.Message message,
		int deliveryMode, int priority, long timeToLive) throws JMSException
	{
		publish((javax.jms.Topic)destination, message, deliveryMode, priority, timeToLive);
	}
	
	public void internalPublish (
		javax.jms.Topic topic, javax.jms.Message message,
		int deliveryMode, int priority, long timeToLive)
		throws JMSException 
	{
		Message msg;
		// The message is cloned or copied, so the caller's object is never sent; a foreign message
		// implementation is converted into this library's Message type.
		if(message instanceof Message)
		  msg = (Message)((Message)message).clone();
		else
		  msg = progress.message.util.jclient.MessageUtil.copyMessage(message, session);
		
		String topicName = topic == null ? null : topic.getTopicName();
		
		if (topicName != null)
		{
			// Wildcard characters are refused because a published subject must name one topic, not
			// a pattern.
			if (topicName.indexOf("*") != -1 || topicName.indexOf("#") != -1)
			{
				throw new javax.jms.InvalidDestinationException(
					prAccessor.getString("TOP_PUB_INVALID_CHARS"));
			}
		}
		
		// The subject is set before the checks inside the try, so a null topic reaches publish
		// with no subject and surfaces as ESubjectNotSet, turned into InvalidDestinationException.
		msg.envelope.getMessage().setSubject(topicName);
		
		try {
			try{
				msg.setJMSDestination(topic);
				// Clearing the ID first means the envelope ID set next decides the JMS message ID;
				// each publish takes a new sequence number from the connection.
				msg.setJMSMessageID(null);
				msg.setEnvelopeMessageID(producerId, session.connection.nextMessageId(), producerName);
			} catch (progress.message.client.EGeneralException ex) {
			  throw new JMSException(ex.getMessage());
			} catch (java.io.IOException e) {
			  throw new JMSException(e.getMessage());
			}
			
			// set delivery mode and priority
			msg.setJMSDeliveryMode(deliveryMode);
			msg.setJMSPriority(priority);
			
			// writeBody runs after the header fields are set and before expiry and sending, so the
			// copy is in its ready-to-send state when published.
			msg.writeBody();
	
		    // A timeToLive of 0 or less means no expiry. For example, a TTL of 5000 at time
		    // 1000000 gives expiration 1005000.
		    if (timeToLive > 0)
		      msg.setJMSExpiration(System.currentTimeMillis() + timeToLive);
		    else
		      msg.setJMSExpiration(0);
	
			// Asynchronous and discardable modes, and non-persistent when supportsAsync is false,
			// use the three-argument publish; all other modes use the one-argument form.
			if (deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC ||
			    deliveryMode == DeliveryMode.DISCARDABLE ||
			    deliveryMode == javax.jms.DeliveryMode.NON_PERSISTENT && !supportsAsync) {
				this.session.clientSession.publish( msg.envelope, 0, false);
			} else {
				this.session.clientSession.publish( msg.envelope );
			}

	    } catch(ESecurityPolicyViolation ex) {
			throw new javax.jms.JMSSecurityException(ex.getMessage());
		} catch(progress.message.client.EParameterIsNull ex) {
			throw new JMSException(ex.getMessage());
		} catch(progress.message.client.ESubjectNotSet ex) {
			throw new javax.jms.InvalidDestinationException(ex.getMessage());
		} catch(progress.message.client.ETransactionFailure ex) {
			throw new JMSException (ex.getMessage());
		} catch(progress.message.client.ENetworkFailure ex) {
			throw new JMSException(ex.getMessage());
		} catch(progress.message.zclient.EFlowControlException ex) {
			// Flow-control failures carry error code "-16" and the original exception linked, so
			// callers can tell them apart from other send errors.
			JMSException exp = new JMSException(ex.getMessage(),
				new Integer(ErrorCodes.ERR_FLOW_CONTROL_EXCEPTION).toString());
			exp.setLinkedException(ex);
			throw exp;
		} catch(progress.message.client.EGeneralException ex) {
			throw new JMSException (ex.getMessage());
		}
		
		// The following updates permit fields to be referenced after message published
		message.setJMSDeliveryMode(msg.getJMSDeliveryMode());
		message.setJMSMessageID(msg.getJMSMessageID());
		message.setJMSTimestamp(msg.getJMSTimestamp());
		message.setJMSExpiration(msg.getJMSExpiration());
		message.setJMSPriority(msg.getJMSPriority());
		// The destination is copied back only onto this library's own messages.
		if(message instanceof Message)
		  message.setJMSDestination(msg.getJMSDestination());
	}
	
	/**	 * Sends a message using default destination identified for publisher and default publish parameters.
	 *
	 * @param  message  Message to send.
	 *	@exception  JMSException  The exception thown in case of an error
 	 *
	 */
	public void publish( javax.jms.Message message )
		throws JMSException
	{
		if(topic == null) {
			throw new javax.jms.InvalidDestinationException(prAccessor.getString("TOP_PUB_UNIDENT_TOPIC"));
		}
		
		 internalPublish	(topic, message, this.deliveryMode, this.priority, this.timeToLive);
	}

	/**
	 * Sends a message using default destination identified for publisher.
	 * Parameter values are used for publish parameters.
	 *
	 * @param  message  Message to send.
	 * @param  deliveryMode  Sets delivery mode for publish.
	 * @param  priority  Sets priority for publish.
	 * @param  timeToLive  Lifetime of message in milliseconds; 0 equates to unlimited.
	 *	@exception  JMSException  The exception thown in case of an error
	 *
	 */
	public void publish( 
		javax.jms.Message message,
		int deliveryMode,
		int priority,
		long timeToLive )
		throws JMSException
	{
		if(topic == null) {
			throw new javax.jms.InvalidDestinationException(prAccessor.getString("TOP_PUB_UNIDENT_TOPIC"));
		}
		// DISCARDABLE mode is refused in a transacted session, the same rule setDeliveryMode
		// enforces for the default mode.
		if (deliveryMode == DeliveryMode.DISCARDABLE && session.getTransacted()) {
		    throw new javax.jms.IllegalStateException(
			prAccessor.getString("DISCARDABLE_INVALID"));
		}
	
		 internalPublish ( topic, message, 
			deliveryMode, priority, timeToLive); 
	}

	/**
	 * Sends a message to a provided Topic using default publish parameters.
	 *
	 * @param  topic  The Topic to publish to.
	 * @param  message  Message to send.
	 * @exception JMSException  The exception thown in case of an error.
	 */
	public void publish( 
		javax.jms.Topic topic, 
		javax.jms.Message message) 
		throws JMSException
	{	
		// A publisher bound to a topic may not send to another; the topic-taking overloads are
		// only for unidentified publishers.
		if(this.topic != null) {
			throw new javax.jms.InvalidDestinationException(prAccessor.getString("TOP_PUB_ALREADY_SET"));
		}
		
		internalPublish ( topic, message, 
			deliveryMode, priority, timeToLive);	
	}

	/**
	 * Sends a message to a provided Topic using provided publish parameters.
	 *
	 * @param  topic  Topic to publish to.
	 * @param  message  Message to send.
	 * @param  deliveryMode  Sets delivery mode for publish.
	 * @param  priority  Sets priority for publish.
	 * @param  timeToLive  Lifetime of message in milliseconds; 0 equates to unlimited.
	 *	@exception  JMSException  The exception thown in case of an error
	 *
	 */
	public void publish( 
		javax.jms.Topic topic, 
		javax.jms.Message message, 
		int deliveryMode,
		int priority,
		long timeToLive )
		throws JMSException
	{
		if(this.topic != null) {
			throw new javax.jms.InvalidDestinationException(prAccessor.getString("TOP_PUB_ALREADY_SET"));
		}
		if (deliveryMode == DeliveryMode.DISCARDABLE && session.getTransacted()) {
		    throw new javax.jms.IllegalStateException(
			prAccessor.getString("DISCARDABLE_INVALID"));
		}

		internalPublish ( topic, message, 
			deliveryMode, priority, timeToLive);	
	}

	
	/**
	 * Sets the producer's default delivery mode.
	 * 
	 * <p>
	 * The DISCARDABLE delivery mode is not allowed in a transacted session.
	 *
	 * @param  deliveryMode  The message delivery mode for this message producer.
	 *
	 */
	public void setDeliveryMode(int deliveryMode)
	throws JMSException {
	    if (deliveryMode == DeliveryMode.DISCARDABLE && session.getTransacted()) {
		throw new javax.jms.IllegalStateException(
		    prAccessor.getString("DISCARDABLE_INVALID"));
	    }
	    super.setDeliveryMode(deliveryMode);
	}

	
}
