/*
 * Adapts a JMS BytesMessage to GMS_BytesMessage. Each method delegates to the wrapped message and
 * turns any JMSException into GXO_JMSException. The constructor is the exception: a failure there
 * falls back to a fixed ID instead of throwing. getBytes reads the body in two passes: it first
 * counts the bytes, then reads them into an array of exactly that size. The message type comes
 * from the GXO_MESSAGE_TYPE long property, and the priority comes from the JMS header.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.concepts.Time;
import com.zenvotro.gxo.GMS_BytesMessage;
import com.zenvotro.gxo.GMS_MessageID;
import com.zenvotro.gxo.GXO_Exception;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

/** This provides convience functions for reading the content of a bytes messages.
  */
public class GMS_BytesMessageImpl extends GMS_BytesMessage
{
  /**
   * Set once in the constructor, so getID keeps returning the ID the JMS message had at that
   * moment.
   */
  private GMS_MessageIDImpl m_id;
	private BytesMessage m_message;

  /**
   * Scratch buffer shared by every instance; only the counts returned into it matter, never its
   * contents.
   */
  private static byte[] s_counterBytes = new byte[100];

	public GMS_BytesMessageImpl(BytesMessage msg) {
		m_message = msg;
    try
    {
      // If the provider cannot give an ID, the literal "error" is used as the ID, so construction
      // still succeeds.
      m_id = new GMS_MessageIDImpl(msg.getJMSMessageID());
    }
    catch(JMSException e)
    {
      m_id = new GMS_MessageIDImpl("error");
    }
	}

	public Message getJMSMessage() {return m_message;}

	public void writeByte(byte b) throws GXO_Exception
	{
		try
		{
			m_message.writeByte(b);
		}
		catch(JMSException e)
		{
			throw new GXO_JMSException(e);
		}
	}

	/**
	 * JMS leaves the body read-only after reset, so once getBytes has run, the write methods throw
	 * until clearBody is called.
	 */
	public void writeBytes(byte[] b) throws GXO_Exception
 	{
		try
		{
			m_message.writeBytes(b);
		}
		catch(JMSException e)
		{
			throw new GXO_JMSException(e);
		}
	}

	public void writeBytes(byte[] b, int start, int count) throws GXO_Exception
	{
		try
		{
			m_message.writeBytes(b, start, count);
		}
		catch(JMSException e)
		{
			throw new GXO_JMSException(e);
		}
	}

	/**
	 * Reads the whole body from its start, however much of it was read before; the count pass ends
	 * at the end of the body, so it is rewound again before the body is read.
	 */
	public byte[] getBytes() throws GXO_Exception
  {
      int numBytes;
      int length=0;
      byte[] bytes=null;

      try
      {
        // rewind and count the body length, then rewind and read it in one go
        m_message.reset();
        // readBytes returns the count it read, or -1 at the end of the body; a 250-byte body gives
        // 100, 100, 50 and then -1, so length ends at 250.
        while((numBytes = m_message.readBytes(s_counterBytes, s_counterBytes.length))
          >= 0)
        {
          length += numBytes;
        }

        // An empty body makes the loop stop at once, so a zero-length array is returned.
        bytes = new byte[length];
        m_message.reset();
        m_message.readBytes(bytes);

        return bytes;
      }
      catch(JMSException e)
      {
        throw new GXO_JMSException(e);
      }
  }

	public long getBodyType()
	{
		return BODYTYPE_BYTES;
	}

	public GMS_MessageID getID()
	{
    return m_id;
	}

	public Time getTimeStamp() throws GXO_Exception
	{
		try
		{
			// The JMS timestamp is in milliseconds since the epoch and is set by the provider when
			// the message is sent.
			return new TimeImpl(m_message.getJMSTimestamp());
		}
		catch(JMSException e)
		{
			throw new GXO_JMSException(e);
		}
	}

  public void setProperty(String name, Object property) throws GXO_Exception
  {
    try
    {
      // JMS accepts only String and the primitive wrapper types here; any other type makes JMS
      // throw, and that is reported as GXO_JMSException.
      m_message.setObjectProperty(name, property);
    }
    catch(JMSException e)
    {
      throw new GXO_JMSException(e);
    }
  }

	/**
	 * Properties are read back as the objects they were set with.
	 */
	public Object getProperty(String name) throws GXO_Exception
	{
		try
		{
			// JMS returns null when no property has this name.
			return m_message.getObjectProperty(name);
		}
		catch(JMSException e)
		{
			throw new GXO_JMSException(e);
		}
	}

	public Enumeration getPropertyNames() throws GXO_Exception 
  {
    try
    {
      return m_message.getPropertyNames();
    }
    catch(JMSException e)
    {
      throw new GXO_JMSException(e);
    }
  }

	public long getMessageType() throws GXO_Exception
	{
    try
    {
      // The type code is read with getLongProperty, which lets JMS convert a numeric string or a
      // smaller integer type.
      return m_message.getLongProperty(GXO_JMSConstants.GXO_MESSAGE_TYPE);
    }
    catch(JMSException e)
    {
      throw new GXO_JMSException(e);
    }
  }

	public void clearBody() throws GXO_Exception
	{
		try
		{
			m_message.clearBody();
		}
		catch(JMSException e)
		{
			throw new GXO_JMSException(e);
		}
	}

	public void clearProperties() throws GXO_Exception
	{	
		try
		{
			m_message.clearProperties();
		}
		catch(JMSException e)
		{
			throw new GXO_JMSException(e);
		}
	}

	/**
	 * Returns the JMS priority header, which runs from 0 to 9, not the value stored by
	 * GMS_Message.setPriority.
	 */
	public long getPriority() throws GXO_Exception
	{
      try
      {
        return m_message.getJMSPriority();
      }
      catch(JMSException e)
      {
        throw new GXO_JMSException(e);
      }
	}
}
