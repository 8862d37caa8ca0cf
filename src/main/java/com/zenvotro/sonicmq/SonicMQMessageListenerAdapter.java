package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.util.misc.LogManager;

import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * JMSMessageListener Adapter:
 * This class converts the
 * com.zenvotro.gxo.GMS_MessageListener interface listener to
 * the javax.jms.MessageListener listener class used in SonicMQ.
 */

public class SonicMQMessageListenerAdapter implements MessageListener 
{
  /**
   * Points to the custom com.zenvotro.gxo.GMS_MessageListener instance
   */
  protected GMS_MessageListener m_listener;
  /**
   * Stored but not read in this class.
   */
  private GMS_SubscriberImpl    m_parent;

  public SonicMQMessageListenerAdapter(GMS_MessageListener aListener, 
				       GMS_SubscriberImpl  parent) 
  {
    m_listener = aListener;
    m_parent   = parent;
  }

  /**
   * Passes a new SonicMQ message to the GMS_MessageListener's onMessage()
   * method.
   */
  public void onMessage(Message message) 
  {
    // Conversion errors and listener errors are logged separately; no exception reaches the JMS
    // provider, so delivery continues with the next message.
    try {
      m_listener.onMessage (GMS_SubscriberImpl.convertMessage(message));
    } catch (GXO_Exception e) {
      LogManager.err("Subscriber", "Received unsupported message type", e);
    } catch (java.lang.Exception e) {
      LogManager.err("Subscriber", "Error examining received message", e);
    }
  }
}
