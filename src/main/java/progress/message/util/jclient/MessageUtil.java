package progress.message.util.jclient;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import progress.message.jclient.Message;
import progress.message.jclient.Queue;
import progress.message.jclient.Session;
import progress.message.jclient.Topic;

/**
 * Turns a message of another JMS provider into one of this client, so it can be sent.
 */
public class MessageUtil {

    /**
     * Copies the correlation ID, type, reply-to, properties and body of a foreign message into a
     * new message of the matching type, made by the session. The header fields that sending sets
     * are not copied. Byte and stream bodies are read after a reset, which leaves the foreign
     * message in read mode.
     */
    public static Message copyMessage(javax.jms.Message foreign, Session session)
        throws JMSException
    {
        javax.jms.Message msg;

        // The checks run in this order, so a message implementing several body types is copied as
        // the first that matches.
        if (foreign instanceof TextMessage) {
            msg = session.createTextMessage(((TextMessage) foreign).getText());
        } else if (foreign instanceof ObjectMessage) {
            msg = session.createObjectMessage(((ObjectMessage) foreign).getObject());
        } else if (foreign instanceof MapMessage) {
            MapMessage from = (MapMessage) foreign;
            MapMessage to = session.createMapMessage();
            // Values are copied with setObject, so each keeps the type it had in the foreign map.
            for (Enumeration e = from.getMapNames(); e.hasMoreElements(); ) {
                String name = (String) e.nextElement();
                to.setObject(name, from.getObject(name));
            }
            msg = to;
        } else if (foreign instanceof BytesMessage) {
            BytesMessage from = (BytesMessage) foreign;
            BytesMessage to = session.createBytesMessage();
            // getBodyLength and readBytes need read mode; reset also starts reading from the
            // beginning.
            from.reset();
            // The whole body is read in one call into an array of exactly its length.
            byte[] body = new byte[(int) from.getBodyLength()];
            from.readBytes(body);
            to.writeBytes(body);
            msg = to;
        } else if (foreign instanceof StreamMessage) {
            StreamMessage from = (StreamMessage) foreign;
            StreamMessage to = session.createStreamMessage();
            from.reset();
            try {
                // readObject ends with MessageEOFException at the end of the body; the catch below
                // is the normal way out of the loop.
                while (true)
                    to.writeObject(from.readObject());
            } catch (MessageEOFException end) {
                // the whole body is copied
            }
            msg = to;
        } else {
            // For a message with no body type known here, only the headers and properties below
            // are copied.
            msg = session.createMessage();
        }

        msg.setJMSCorrelationID(foreign.getJMSCorrelationID());
        msg.setJMSType(foreign.getJMSType());
        // Null and this client's own destinations pass through unchanged.
        msg.setJMSReplyTo(toLocal(foreign.getJMSReplyTo()));
        for (Enumeration e = foreign.getPropertyNames(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            // Each property is copied as an object, so it keeps its Java type.
            msg.setObjectProperty(name, foreign.getObjectProperty(name));
        }
        // The cast relies on the session creating this client's Message type.
        return (Message) msg;
    }

    /**
     * This client's messages take only its own destinations as reply-to, so a foreign topic or
     * queue is replaced by one of the same name.
     */
    private static Destination toLocal(Destination d) throws JMSException {
        // Any destination that is neither a topic nor a queue is returned as it is.
        if (d instanceof javax.jms.Topic && !(d instanceof Topic))
            return new Topic(((javax.jms.Topic) d).getTopicName());
        if (d instanceof javax.jms.Queue && !(d instanceof Queue))
            return new Queue(((javax.jms.Queue) d).getQueueName());
        return d;
    }
}
