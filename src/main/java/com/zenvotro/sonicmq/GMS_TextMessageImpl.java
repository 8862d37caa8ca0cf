package com.zenvotro.sonicmq;

import com.zenvotro.concepts.Time;
import com.zenvotro.gxo.GMS_MessageID;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.util.misc.LogManager;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * This class provides a SonicMQ XBridge implementation of the
 * GMS_TextMessage interface.
 * 
 */

public class GMS_TextMessageImpl extends GMS_TextMessage
{
  
  /**
   * Used internally by the GMS_TextMessageImpl to perform JMS Text
   * operations.
   */
  private TextMessage     m_message;
  /**
   * The ID is fixed at construction, so a later JMS message ID on the wrapped message is not
   * picked up.
   */
  private GMS_MessageID   m_id;
    
  /**
   * Wraps the given JMS TextMessage.
   */
  public GMS_TextMessageImpl(TextMessage msg)
  {
    m_message=msg;
    try {
      // If the JMS ID cannot be read, the ID falls back to the literal "error", so several
      // messages can share that ID.
      m_id=new GMS_MessageIDImpl(msg.getJMSMessageID());
    } catch (JMSException e) {
      LogManager.err("ObjectMessage", "Unable to retrieve JMS Message ID",e);
      m_id=new GMS_MessageIDImpl("error");
    }
  }

  /**
   * This routine gets the content of the text message.
   */
  public java.lang.String getText() throws GXO_Exception {
    try {
      return m_message.getText();
    } catch (JMSException e) {
      throw new GXO_JMSException(e);
    }
  }

  public Message getJMSMessage() {
    return m_message;
  }

  /**
   * This routine gives the message a text value.
   */
  public void setText (String aText) throws GXO_Exception {
    try {
      m_message.setText(aText);
    } catch (JMSException e) {
      throw new GXO_JMSException(e);
    }
  }

  /**
   * @return the value associated with the named property.
   */
  public Object getProperty(String aName) throws GXO_Exception
  {
    try {
      // The property comes back as the object it was set with.
      return m_message.getObjectProperty(aName);
    } catch (JMSException e) {
      throw new GXO_JMSException(e);
    } 
  }

  /**
   * @return the date this message was created.
   */
  public Time getTimeStamp() throws GXO_Exception
  {
    try {
      return new TimeImpl(m_message.getJMSTimestamp());
    } catch (JMSException e) {
      throw new GXO_JMSException(e);
    } 
  }

  /**
   * Sets a message property with the specified name and value. Only one
   * property value can exist with each property name; setProperty() replaces
   * an existing property value for a given name.
   */
  public void setProperty(String aName, Object aProperty) throws GXO_Exception
  {
    try {
      // JMS accepts only primitive wrappers and String here; other objects cause a format error,
      // which is wrapped as GXO_JMSException.
      m_message.setObjectProperty(aName, aProperty);
    } catch (JMSException e) {
      throw new GXO_JMSException(e);
    }
  }
  
  /** @return the priority of the message.*/
  public long getPriority() throws GXO_Exception
    {
      try {
	return m_message.getJMSPriority();
      } catch (JMSException e) {
	throw new GXO_JMSException(e);
      }
    }

  /**
   * Returns the native API message type.
   */
  public long getBodyType()
  {
    // Fixed body type code for text messages.
    return BODYTYPE_TEXT;
  }
  
  public GMS_MessageID getID() 
  {
    return m_id;
  }

  /**
   * Returns a java.util.Enumeration of property names
   */
  public Enumeration getPropertyNames() throws GXO_Exception
    {
      try {
	return m_message.getPropertyNames();
      } catch (JMSException e) {
	throw new GXO_JMSException(e);
      }
    }
  /**
   * Clears the body of the message.
   */
  public void clearBody() throws GXO_Exception
  {
    try {
      m_message.clearBody();
    } catch (JMSException e) {
      throw new GXO_JMSException(e);
    }
  }
  
  /**
   * Returns the GXO standard header message type.
   */
  public long getMessageType() throws GXO_Exception
  {
    try {
      return m_message.getLongProperty(GXO_JMSConstants.GXO_MESSAGE_TYPE);
    } catch (JMSException e) {
      throw new GXO_JMSException(e);
    }
  }

  /**
   * Clears all properties from the message.
   */
  public void clearProperties() throws GXO_Exception
    {
      try {
	m_message.clearProperties();
      } catch (JMSException e) {
	throw new GXO_JMSException(e);
      }
    }

}
