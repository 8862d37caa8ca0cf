/*
 * Abstract base for the group messages that the stream publisher, subscriber and listeners pass
 * around. Subclasses hold the message body and properties and expose them through the abstract
 * accessors. The short constants are shared codes for message types, body types and priorities.
 * Only the priority is kept here, in a field; GMS_BytesMessageImpl and GMS_MessageSonicMQWrapper
 * override getPriority to read the JMS priority header instead.
 */
package com.zenvotro.gxo;

import com.zenvotro.concepts.Time;

import java.util.Enumeration;

import javax.jms.Message;

public abstract class GMS_Message 
{
  public static final short MSGTYPE_ADMINISTRATION = 0;
  public static final short MSGTYPE_MINOR = 1;
  public static final short MSGTYPE_MAJOR = 2;
  public static final short MSGTYPE_ACK = 3;
  
  public static final short BODYTYPE_TEXT = 1;
  public static final short BODYTYPE_MAP = 2;
  public static final short BODYTYPE_OBJECT = 3;
  public static final short BODYTYPE_BYTES = 4;
  public static final short BODYTYPE_XML = 5;
  
  public static final short PRIORITY_REALTIME = 100;
  public static final short PRIORITY_NORMAL = 50;
  public static final short PRIORITY_LOW = 0;
  
  /**
   * Starts at PRIORITY_LOW (0); setPriority stores any long with no check against the three
   * priority constants.
   */
  private long m_priority = PRIORITY_LOW;

  public abstract Time getTimeStamp() throws GXO_Exception;

  public abstract GMS_MessageID getID() throws GXO_Exception;

  public abstract Message getJMSMessage();
  
  public abstract long getBodyType();

  public abstract long getMessageType() throws GXO_Exception;

  public abstract void setProperty(String name, Object property) throws GXO_Exception;

  public void setPriority(long priority) throws GXO_Exception {m_priority = priority;}
  public long getPriority() throws GXO_Exception {return m_priority;}
  
  public abstract Object getProperty(String name) throws GXO_Exception;

  public abstract Enumeration getPropertyNames() throws GXO_Exception;
  public abstract void clearProperties() throws GXO_Exception;
  public abstract void clearBody() throws GXO_Exception;
}
