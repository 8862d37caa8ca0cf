package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageSelector;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GXO_AccessDeniedException;
import com.zenvotro.gxo.GXO_ConflictingSelectorException;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.gxo.GXO_MessageException;
import com.zenvotro.gxo.GXO_MsgBodyUnsupportedException;
import com.zenvotro.util.misc.LogManager;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * This class provides a SonicMQ XBridge implementation of the
 * GMS_StreamSubscriber interface.
 */
public class GMS_SubscriberImpl implements GMS_StreamSubscriber {

  /**
   * Defines a default selector with any arguments specified when the
   * subscriber was created.
   */
  private GMS_MessageSelector m_defaultSelector;

  /**
   * Used internally by the GMS_SubscriberImpl to perform JMS operations.
   */
  protected TopicSubscriber m_subscriber;
  /**
   * The session and connection are read directly by Receiver, which creates sessions and reply
   * publishers from them.
   */
  protected TopicSession m_session;
  protected TopicConnection m_connection;

  /**
   * Defines the currently active selector for this subscription.
   */
  protected GMS_MessageSelector m_selector;

  /**
   * Defines the listener attached to this subscription.
   */
  private GMS_MessageListener m_listener;

  /**
   * Creates a subscriber wrapping the given JMS subscriber, session and
   * connection.
   */
  public GMS_SubscriberImpl(TopicSubscriber sub,
			    TopicSession session,
			    TopicConnection connection,
			    GMS_MessageSelector selector) {

    // The selector passed here is kept only as the default; m_selector stays null until
    // setSelector is called.
    m_subscriber      = sub;
    m_defaultSelector = selector;
    m_session         = session;
    m_connection      = connection;
  }
  /**
   * Creates and returns an appropriate GMS_Message class for the message
   * object.
   */
  public static GMS_Message convertMessage(Message message) 
    throws GXO_Exception
  {
    GMS_Message msg;

    // Only text, bytes and object bodies are mapped; any other JMS body type, including map and
    // stream messages, is rejected.
    if (message instanceof TextMessage) {
      msg = new GMS_TextMessageImpl((TextMessage)message);

    } else if (message instanceof BytesMessage) {
      msg = new GMS_BytesMessageImpl((BytesMessage)message);

    } else if (message instanceof ObjectMessage) {
      msg = new GMS_ObjectMessageImpl((ObjectMessage)message);

    } else {
      // A null message also fails every instanceof test and ends up here.
      throw new GXO_MsgBodyUnsupportedException(message);
    }
	
    return msg;
  }

  // --------------------------- GXO Methods ------------------------
  /**
   * Creates and returns the appropriate implementation of the specified
   * message selector. 
   */
  public GMS_MessageSelector createMessageSelector(String type) {
    // Any other type name returns null rather than throwing, so callers must check the result; a
    // null type throws NullPointerException.
    if (type.equals("GMS_UserSelector"))
      return new GMS_UserSelector();
    else
      return null;
  }

  /**
   * Merges the specified selector with the default selector, if any, and
   * makes the result the active selector. If the selector conflicts with
   * the default selector, a GXO_AccessDeniedException is thrown.
   */
  public void setSelector(GMS_MessageSelector selector) throws GXO_Exception {

    // A conflict with the default selector is reported as an access denial, so a subscriber cannot
    // widen what the default selector allows.
    try {
      // With no default selector the given selector becomes active unchanged, even when it is
      // null.
      if (m_defaultSelector!=null)
	m_selector = m_defaultSelector.mergeWithSelector(selector);
      else
	m_selector = selector;
    } catch (GXO_ConflictingSelectorException e) {
      throw new GXO_AccessDeniedException();
    }
  }

  /**
   * Attaches the listener to the specified subscription.
   */
  public void setMessageListener(GMS_MessageListener listener)
    throws GXO_Exception 
  {
    // A JMS failure is logged and thrown, so the caller knows that no listener is attached.
    try {
      m_subscriber.setMessageListener(new Receiver(this, listener));
    } catch (JMSException e) {
      LogManager.err("Subscriber", "Unable to set message listener", e);
      throw new GXO_JMSException(e);
    }
  }

  /**
   * Synchronous receiving is not supported; always throws
   * NoSuchMethodError.
   */
  public GMS_Message receiveMessage() throws GXO_MessageException {
    // This throws an Error rather than a GXO_MessageException, so catch blocks for GXO exceptions
    // do not stop it.
    throw new NoSuchMethodError();
  }

} // Class GMS_SubscriberImpl
