/*
 * Adapts a JMS ObjectMessage to the GMS_ObjectMessage API. Each accessor forwards to the wrapped
 * message and rethrows any JMSException as a GXO_JMSException. The message ID is read once, when
 * the wrapper is built. The body type is fixed to BODYTYPE_OBJECT, which
 * GMS_PublisherImpl.convertMessage switches on before it unwraps the JMS message through
 * getJMSMessage for publishing.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.concepts.Time;
import com.zenvotro.gxo.GMS_MessageID;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.util.misc.LogManager;

import java.io.Serializable;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

public class GMS_ObjectMessageImpl extends GMS_ObjectMessage {
    private ObjectMessage m_message;
    private GMS_MessageID m_id;
    
    public GMS_ObjectMessageImpl( ObjectMessage msg ) {
        m_message = msg;
        try {
            // The ID is a snapshot taken at construction. A JMS provider assigns JMSMessageID when
            // the message is sent, so a wrapper built before publishing keeps the pre-send value;
            // request matches replies against the ID on the JMS message itself.
            m_id = new GMS_MessageIDImpl( m_message.getJMSMessageID() );
        }
        catch( JMSException e ) {
            LogManager.err( "ObjectMessage", "Unable to retrieve JMS Message ID", e );
            // A failed lookup is logged and a placeholder ID is used, so construction never
            // throws.
            m_id = new GMS_MessageIDImpl( "error" );
        }
    }

    public Object getProperty ( String name )  throws GXO_Exception {
        Object property = null;
        try {
            property = m_message.getObjectProperty( name );
        }
        catch ( JMSException e ) {
            throw new GXO_JMSException( e );
        }
        return property;
    }

    public Serializable getObject ( )  throws GXO_Exception {
        Serializable object = null;
        try {
            object = m_message.getObject();
        }
        catch ( JMSException e ) {
            throw new GXO_JMSException( e );
        }
        return object;
    }

    public Time getTimeStamp()  throws GXO_Exception {
        try {
            return new com.zenvotro.sonicmq.TimeImpl( m_message.getJMSTimestamp() );
        } 
        catch (JMSException e) {
            throw new GXO_JMSException(e);
        }        
    }
        

    public void setProperty ( String name, Object property )  throws GXO_Exception {
        try {
            m_message.setObjectProperty( name, property );
        }
        catch ( JMSException e ) {
            throw new GXO_JMSException( e );
        }
    }

    public long getPriority( )  throws GXO_Exception {
        try {
            return m_message.getJMSPriority();
        }
        catch ( JMSException e ) {
            throw new GXO_JMSException( e );
        }
    }

    public long getBodyType( ) {
        return BODYTYPE_OBJECT;
    }

    public GMS_MessageID getID( ) {
        return m_id;
    }

    public Enumeration getPropertyNames( )  throws GXO_Exception {
        try {
            return m_message.getPropertyNames();
        }
        catch ( JMSException e ) {
            throw new GXO_JMSException( e );
        }
    }

    public void setObject ( Serializable object )  throws GXO_Exception {
        try {
            m_message.setObject( object );
        }
        catch ( JMSException e ) {
            throw new GXO_JMSException( e );
        }
    }

    public void clearBody( )  throws GXO_Exception {
        try {
            m_message.clearBody();
        }
        catch ( JMSException e ) {
            throw new GXO_JMSException( e );
        }
    }

    public long getMessageType( )  throws GXO_Exception {
        long property = -1;
        try {
            // createMessage stores the type as a String property, and JMS property conversion
            // turns that String into a long here.
            property = m_message.getLongProperty( GXO_JMSConstants.GXO_MESSAGE_TYPE );
        }
        catch ( JMSException e ) {
            throw new GXO_JMSException( e );
        }
        return property;
    }
    
    /**
     * Exposes the wrapped message itself, so properties set through this wrapper are already on
     * the message that gets published.
     */
    public Message getJMSMessage( ) {
        return m_message;
    }

    public void clearProperties( )  throws GXO_Exception {
        try {
            m_message.clearProperties();
        }
        catch ( JMSException e ) {
            throw new GXO_JMSException( e );
        }
    }
}
