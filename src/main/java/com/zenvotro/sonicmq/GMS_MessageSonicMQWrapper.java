package com.zenvotro.sonicmq;

import com.zenvotro.concepts.Time;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageID;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.gxo.GXO_UnsupportedPropertyTypeException;
import com.zenvotro.util.misc.LogManager;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

public class GMS_MessageSonicMQWrapper extends GMS_Message
{
	private Message m_message;

	public GMS_MessageSonicMQWrapper(Message msg)
	{
		m_message = msg;
	}

	/** property is accessed with name/value meta-object pair */
	public Object getProperty(String name) 
	{
		// JMS returns null for a property that is not set, so the result is null then; "" comes
		// back only when JMS throws.
		String str="";

		try 
		{
	   	 str = m_message.getStringProperty(name);
		}
		catch(JMSException e)
		{
			LogManager.err("Subscriber","Unable to retrieve property", e);
		}

		return str;
	}

	public Message getJMSMessage()
	{
		return m_message;
	}

	public void setProperty(String name, Object property) throws GXO_Exception
	{
		// Anything that is not a String, null included, is rejected before JMS is touched.
		if(!(property instanceof String))
		{
			throw new GXO_UnsupportedPropertyTypeException();
		}

		try
		{
			m_message.setStringProperty(name, (String)property);
		}
		catch(JMSException e)
		{
			// The JMS failure is logged and not rethrown, so the caller sees a normal return.
			LogManager.err("Message","Unable to set property "+name, e);
		}

	}
 
	public long getBodyType()
	{
        // The JMS subtypes are tested in order. No branch returns BODYTYPE_XML, and any other
        // type, such as StreamMessage, logs and gives -1.
        if ( m_message instanceof TextMessage)
        {
            return BODYTYPE_TEXT;
        }
        else if (m_message instanceof BytesMessage)
        {
            return BODYTYPE_BYTES;
        }
        else if (m_message instanceof ObjectMessage)
        {
            return BODYTYPE_OBJECT;
        }
        else if (m_message instanceof MapMessage)
        {
            return BODYTYPE_MAP;
        }
		else 
		{
			LogManager.err("Message","Found an unknown message type "+m_message.getClass().getName());
			return -1;
		}
	}

	public GMS_MessageID getID()
	{
    GMS_MessageID id = null;

    try
    {
      id= new GMS_MessageIDImpl(m_message.getJMSMessageID());
    }
    catch(JMSException e)
    {
      LogManager.err("Message", "Unable to extract message id", e);
      id = new GMS_MessageIDImpl("<none>");
    }

    return id;
	}


	public Time getTimeStamp()
	{
      Time t=null;

      try
      {
        t = new TimeImpl(m_message.getJMSTimestamp());
      }
      catch(JMSException e)
      {
        LogManager.err("Subscriber","Unable to get time stamp", e);
      }

      // A failed timestamp read gives a TimeImpl built from -1.
      if(t == null) { return new TimeImpl(-1L);}
      
      return t;
	}


    public long getPriority()
    {
        // Stays -1 if the JMS priority header cannot be read; otherwise it holds a value from 0 to
        // 9.
        long p = -1;
        try
        {
            p=m_message.getJMSPriority();
        }
        catch(JMSException e)
        {
            LogManager.err("Message", "Unable to get JMS Priority header", e);
        }
        return p;
    }

	public long getMessageType()
	{
		// A stored "2" gives 2, which is MSGTYPE_MAJOR. A missing property gives null, and a JMS
		// failure gives ""; both make parseInt throw NumberFormatException.
		String type=(String)this.getProperty(GXO_JMSConstants.GXO_MESSAGE_TYPE);
		return Integer.parseInt(type);
	}


    /**
     * Unlike the getters above, the clear and enumeration methods wrap a JMSException in
     * GXO_JMSException instead of logging it.
     */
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
}
