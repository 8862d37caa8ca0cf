package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.util.misc.LogManager;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * This class receives the JMS messages of a subscriber and sends replies
 * to request messages.
 */

class Receiver implements GMS_MessageReplyer, MessageListener {

  private GMS_MessageListener m_listener;
  private GMS_SubscriberImpl  m_parent;
  private TopicPublisher      m_publisher;
  /**
   * Plain messages go through the adapter, while requests go to m_listener.onRequest with this
   * receiver as the replyer.
   */
  private MessageListener     m_listenerAdapter;

  /**
   * This is used when a listener is attached to the subscriber
   */
  Receiver(GMS_SubscriberImpl parent, 
	   GMS_MessageListener listener) throws JMSException {
    m_parent          = parent;
    m_listener        = listener;
    m_listenerAdapter = new SonicMQMessageListenerAdapter(listener, parent);
    // The returned session is closed again; replies use the parent's session.
    parent.m_connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).close();
  }

  /**
   * Replys to this request message.
   *
   * The reply is published to the topic given by the original message's
   * reply-to destination.
   *
   * The destination of the reply is set to all destinations.
   * The correlationID of the reply is set to the original
   * requests messageID, to let the requestor know this is a reply.
   */
  public void reply(GMS_Message reply, GMS_Message original) 
    throws GXO_Exception 
  {
    try {
      // Both messages must convert to JMS messages before a reply can carry the reply-to and
      // correlation values.
      Message originalM = GMS_PublisherImpl.convertMessage(original);
      Message replyM    = GMS_PublisherImpl.convertMessage(reply);

      // Get the JMSReply To destination
      Destination replyTo = originalM.getJMSReplyTo();
      // A new publisher is created for each reply and closed once the reply is sent;
      // the cast fails if the reply-to destination is not a Topic.
      m_publisher = m_parent.m_session.createPublisher((Topic)replyTo);

      m_publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
      // The reply's correlation ID is the request's message ID, so the requester can match the
      // reply to its request.
      replyM.setJMSCorrelationID(originalM.getJMSMessageID());
      // Setting the destination to "!" delivers the reply to every user selector that does not
      // exclude the receiving user.
      replyM.setStringProperty(GXO_JMSConstants.GXO_DESTINATION_PROPERTY,
			       GXO_JMSConstants.GXO_DESTINATION_ALL);
      
      m_publisher.publish(replyM);
      m_publisher.close();
      LogManager.log(10, "Receiver", 
		     "Sent reply [dst=" + GXO_JMSConstants.GXO_DESTINATION_ALL + ",correl=" + 
		     originalM.getJMSMessageID() + "]: " + replyM);
    } catch (JMSException e) {
      throw new GXO_JMSException(e);
    }
  }

  /**
   * Callback routine used by SonicMQ for each arriving message. Messages
   * with a reply-to destination are passed to the listener as requests,
   * all others as plain messages.
   */
  public void onMessage(Message message) {
    try {
      // A reply-to destination is what marks a message as a request.
      if (message.getJMSReplyTo()==null) {
	// These checks test JMS messages against a GXO type, so these log lines run only if the JMS
	// message object also implements GMS_TextMessage.
	if (message instanceof GMS_TextMessage) {
	  LogManager.log(10, "Receiver",
			 "Got Message: [" + 
			 message.getStringProperty(GXO_JMSConstants.GXO_DESTINATION_PROPERTY) 
			 + message);
	}
	// Conversion and listener errors here are caught and logged inside the adapter.
	m_listenerAdapter.onMessage(message);

      } else {
	if (message instanceof GMS_TextMessage) {
	  LogManager.log(10, "Receiver",
			 "Got Request: [" + 
			 message.getStringProperty(GXO_JMSConstants.GXO_DESTINATION_PROPERTY) 
			 + "] [correlation: " + 
			 message.getJMSCorrelationID() + "]" + message);
	}

	// This message is a request, convert it to a GMS_Message and process it
	m_listener.onRequest(GMS_SubscriberImpl.convertMessage(message), this);
      }
    } catch (Exception e) {
      // Every failure is logged under this text, including listener and JMS errors, and the
      // message is then dropped.
      LogManager.err("Subscriber", "Received unsupported message type", e);
    }
  }
  
}
