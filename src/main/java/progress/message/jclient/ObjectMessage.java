/*
 * Carries one Serializable object as the message body, serialized into and out of the envelope's
 * message stream. Reads rewind to the start, and writes put a new message in place of any earlier
 * body.
 */
package progress.message.jclient;

import java.io.IOException;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

public class ObjectMessage extends Message implements javax.jms.ObjectMessage
{
  public ObjectMessage ()
  {
    super(OBJECT_MESSAGE_TYPE);
  }

  ObjectMessage (Envelope envelope)
  {
    super (envelope);
  }

  public Serializable getObject () throws JMSException
  {
    try
    {
      // Rewinds to byte 0 first when cap() is nonzero, so repeated getObject calls each
      // deserialize from the start.
      if (envelope.getMessage().cap() != 0)
        envelope.getMessage().gotoByte(0);
      return (Serializable)envelope.getMessage().readObject ();
    }
    catch (IOException e)
    {
      throw new MessageFormatException (e.getMessage());
    }
    catch (ClassNotFoundException e)
    {
      JMSException m = new JMSException ("Class not found: " + e.getMessage());
      m.setLinkedException (e);
      throw m;
    }
  }

  public void setObject (Serializable o) throws JMSException
  {
    if (bodyReadOnly)
      throw new MessageNotWriteableException (prAccessor.getString("OBJ_MSG_READ_ONLY"));

    try
    {         
      // to reset body
      if (envelope.getMessage().cap() != 0)
        envelope.setMessage (new progress.message.zclient.Message (
          envelope.getMessage().getSubject()));
      envelope.getMessage().writeObject(o);
    }
    catch (IOException e)
    {
      throw new MessageFormatException (e.getMessage());
    }
  }
}
