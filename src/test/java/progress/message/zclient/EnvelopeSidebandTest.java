package progress.message.zclient;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

/**
 * The JMS headers and properties that ride in an envelope's sideband survive the envelope's
 * serialization (the form a timed publish sends, and the sideband bytes a frame carries).
 */
public class EnvelopeSidebandTest {

    @Test
    public void headersAndPropertiesSurviveSerialization() throws Exception {
        Message body = new Message("orders");
        body.writeUTF("payload");
        Envelope env = new Envelope(body, new Label());
        env.setBodyType((short) 3);
        env.setReplyTo("$Q.replies");
        env.setCorrelationID("corr-1");
        env.setMessageID(7L, 0x30005L, "broker");
        env.setTimestamp(1234L);
        Hashtable props = new Hashtable();
        props.put("count", Integer.valueOf(3));
        props.put("name", "x");
        env.setProperties(props);

        Message out = new Message();
        env.serialize(out);
        Envelope back = Envelope.unserialize(out);

        assertEquals(3, back.getBodyType());
        assertEquals("$Q.replies", back.getReplyTo());
        assertEquals("corr-1", back.getCorrelationID());
        assertEquals(env.getMessageID(), back.getMessageID());
        assertEquals(props, back.getProperties());
        assertEquals("orders", back.getMessage().getSubject());
        assertEquals("payload", back.getMessage().readUTF());
    }
}
