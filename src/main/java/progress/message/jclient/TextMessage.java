/*
 * Stores a JMS text message's body as a single UTF string in the envelope's message buffer, with a
 * null body standing for null text.
 */
package progress.message.jclient;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import progress.message.zclient.Envelope;

public class TextMessage extends Message implements javax.jms.TextMessage 
{
    public TextMessage() 
    {
        super(TEXT_MESSAGE_TYPE);
    }

    TextMessage(Envelope aEnv) 
    {
        super(aEnv);
    }

    /**
     * Rewinds to the first byte on every call, so repeated calls return the same text, and needs
     * no read-only state; a null body gives null rather than an empty string.
     */
    public String getText() 
        throws JMSException 
    {
        try {
            if (envelope.getMessage().cap() != 0) {
                envelope.getMessage().gotoByte(0);
            }
            progress.message.zclient.Message msg = envelope.getMessage();
            if (msg.getBody() != null) {
                return msg.readUTF();
            } else {
                return null;
            }
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }        
    }

    public void setText(String value) 
        throws JMSException 
    {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException("");
        }
        try {
                    
            // Clearing the body first means a null value leaves a null body, which getText then
            // reports as null.
            envelope.getMessage().setBody(null);
            if (value != null) {
                envelope.getMessage().writeUTF(value);
            }
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }        
    }
}
