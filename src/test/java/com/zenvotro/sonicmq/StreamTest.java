/*
 * Connects several users to one topic and checks who receives what. A broker is started before
 * each test. Each user gets its own factory, connected to that broker's port, and its own stream
 * on "chat". Each stream is wrapped in a Listener that owns a publisher and a subscriber and
 * queues whatever the subscriber hands it. The tests cover broadcasts, sends to selected users,
 * and requests with their replies. After each test every factory is disposed first and then the
 * broker is stopped.
 */
package com.zenvotro.sonicmq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.zenvotro.gxo.GMS_BytesMessage;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_MulticastDestinationSelector;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamFactory;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GMS_UserDestinationSelector;
import com.zenvotro.gxo.GXO_Exception;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * X1-X3: streams of several users on one topic, through the GXO interfaces against the broker
 * stand-in.
 */
public class StreamTest {

    private broker.Broker m_broker;
    private List<GMS_StreamFactory> m_factories = new ArrayList<>();

    /** Queues the texts, bytes messages and objects of what arrives; answers requests with "re:" + text. */
    static class Listener implements GMS_MessageListener {
        final LinkedBlockingQueue<Object> m_got = new LinkedBlockingQueue<>();
        final GMS_Stream m_stream;
        final GMS_StreamPublisher m_publisher;
        final GMS_SubscriberImpl m_subscriber;

        Listener(GMS_Stream stream) throws Exception {
            m_stream = stream;
            m_publisher = stream.createPublisher();
            // The cast to GMS_SubscriberImpl lets a test reach the subscriber's m_session field.
            m_subscriber = (GMS_SubscriberImpl) stream.createSubscriber();
            m_subscriber.setMessageListener(this);
        }

        public void onMessage(GMS_Message m) {
            try {
                // Anything that is neither a text nor a bytes message is cast to an object
                // message. If that cast or getObject throws, the exception is queued in place of a
                // value, so the test sees it through next().
                m_got.add(m instanceof GMS_TextMessage ? ((GMS_TextMessage) m).getText()
                          : m instanceof GMS_BytesMessage ? m
                          : ((GMS_ObjectMessage) m).getObject());
            } catch (Exception e) {
                m_got.add(e);
            }
        }

        public void onRequest(GMS_Message m, GMS_MessageReplyer replyer) {
            try {
                // The reply is built with this listener's own publisher and tied to the request m,
                // so it goes back to the requester.
                replyer.reply(text(m_publisher, "re:" + ((GMS_TextMessage) m).getText()), m);
            } catch (Exception e) {
                m_got.add(e);
            }
        }

        Object next() throws InterruptedException {
            // Waits at most five seconds. A null result means nothing arrived, and the
            // assertEquals that receives it then fails.
            return m_got.poll(5, TimeUnit.SECONDS);
        }
    }

    @Before
    public void startBroker() throws Exception {
        m_broker = new broker.Broker(0, null, -1);
        m_broker.start();
    }

    @After
    public void stopBroker() throws Exception {
        // The factories are disposed before the broker stops, so the client connections close
        // while the broker is still running.
        for (GMS_StreamFactory f : m_factories)
            f.dispose();
        m_broker.stop();
    }

    private GMS_Stream open(String user) throws Exception {
        GMS_StreamFactory factory = new GMS_StreamFactoryImpl();
        factory.setProperty("userid", user);
        factory.setProperty("host", "localhost");
        factory.setProperty("port", String.valueOf(m_broker.getPort()));
        m_factories.add(factory);
        return factory.createStream("chat", null);
    }

    static GMS_TextMessage text(GMS_StreamPublisher p, String text) throws Exception {
        // The second argument picks the kind of message: the casts in this class pair 1 with text,
        // 3 with object and 4 with bytes messages.
        GMS_TextMessage m = (GMS_TextMessage) p.createMessage((short) 1, (short) 1);
        m.setText(text);
        return m;
    }

    @Test
    public void textBytesAndObjectsReachOtherStreamsOnly() throws Exception {
        Listener a = new Listener(open("a"));
        Listener b = new Listener(open("b"));
        GMS_BytesMessage bytes = (GMS_BytesMessage) a.m_publisher.createMessage((short) 1, (short) 4);
        bytes.writeBytes(new byte[] {1, 2, 3});
        GMS_ObjectMessage object = (GMS_ObjectMessage) a.m_publisher.createMessage((short) 1, (short) 3);
        object.setObject(Integer.valueOf(7));
        a.m_publisher.broadcast(text(a.m_publisher, "hi"));
        a.m_publisher.broadcast(bytes);
        a.m_publisher.broadcast(object);
        assertEquals("hi", b.next());
        GMS_BytesMessage got = (GMS_BytesMessage) b.next();
        assertArrayEquals(new byte[] {1, 2, 3}, got.getBytes());
        // Calling getBytes a second time returns the same three bytes, so reading does not use up
        // the body.
        assertArrayEquals("read again", new byte[] {1, 2, 3}, got.getBytes());
        // The Integer 7 arrives as an Integer and compares equal to the boxed 7.
        assertEquals(7, b.next());
        b.m_publisher.broadcast(text(b.m_publisher, "back"));
        assertEquals("back", a.next());
        // b has already taken all three of a's messages, and its own "back" is not delivered to
        // itself, so b's queue stays empty for 300 ms.
        assertNull(b.m_got.poll(300, TimeUnit.MILLISECONDS));
        GMS_TextMessage typed = text(a.m_publisher, "typed");
        // The type is set as the text "2" and read back through getMessageType as the number 2.
        typed.setProperty(GXO_JMSConstants.GXO_MESSAGE_TYPE, "2");
        assertEquals(2, typed.getMessageType());
        // a listener that cannot be attached is reported
        GMS_SubscriberImpl late = (GMS_SubscriberImpl) b.m_stream.createSubscriber();
        // The factories were opened in the order a, b, so index 1 is b's factory. Once it is
        // disposed, attaching a listener must throw GXO_Exception.
        m_factories.get(1).dispose();
        try {
            late.setMessageListener(b);
            fail("listener attached on a closed connection");
        } catch (GXO_Exception expected) {
        }
    }

    @Test
    public void destinationsDecideWhoReceives() throws Exception {
        Listener a = new Listener(open("a"));
        Listener b = new Listener(open("b"));
        Listener c = new Listener(open("cc"));
        // an ID that is the start of c's: c's messages do not reach it, c's exclusion does not hit it
        Listener prefix = new Listener(open("c"));
        GMS_UserDestinationSelector toB = (GMS_UserDestinationSelector)
            a.m_publisher.createDestinationSelector("GMS_UserDestinationSelector");
        toB.setUserID("b");
        GMS_MulticastDestinationSelector toC = (GMS_MulticastDestinationSelector)
            a.m_publisher.createDestinationSelector("GMS_MulticastDestinationSelector");
        toC.includeUser(new UserIDImpl("cc"));
        GMS_MulticastDestinationSelector notC = (GMS_MulticastDestinationSelector)
            a.m_publisher.createDestinationSelector("GMS_MulticastDestinationSelector");
        notC.excludeUser(new UserIDImpl("cc"));
        // The three sends go to b alone, to "cc" alone, and to everyone except "cc".
        a.m_publisher.sendMessage(text(a.m_publisher, "b only"), a.m_stream.findDestination(toB));
        a.m_publisher.sendMessage(text(a.m_publisher, "c only"), a.m_stream.findDestination(toC));
        a.m_publisher.sendMessage(text(a.m_publisher, "not c"), a.m_stream.findDestination(notC));
        // Each queue keeps the order of sending, so b receives "b only" before "not c".
        assertEquals("b only", b.next());
        assertEquals("not c", b.next());
        assertEquals("c only", c.next());
        assertEquals("not c", prefix.next());
        assertNull(b.m_got.poll(300, TimeUnit.MILLISECONDS));
        // These polls do not wait, because the 300 ms wait above has already passed.
        assertNull(c.m_got.poll());
        assertNull(prefix.m_got.poll());
        GMS_BaseMessageSelector merged = new GMS_BaseMessageSelector();
        merged.addEqualSelector("x", "y");
        // Merging with a new GMS_UserSelector leaves the expression written as "(x = 'y')".
        assertEquals("(x = 'y')", merged.mergeWithSelector(new GMS_UserSelector()).toString());
    }

    @Test
    public void requestGetsTheAnswerOfItsOwnRequest() throws Exception {
        Listener a = new Listener(open("a"));
        Listener b = new Listener(open("b"));
        // The listeners of c and d are needed only so that the later request to everyone gets
        // several answers.
        new Listener(open("c"));
        new Listener(open("d"));
        GMS_MulticastDestinationSelector toB = (GMS_MulticastDestinationSelector)
            a.m_publisher.createDestinationSelector("GMS_MulticastDestinationSelector");
        toB.includeUser(new UserIDImpl("b"));
        GMS_MulticastDestinationSelector nobody = (GMS_MulticastDestinationSelector)
            a.m_publisher.createDestinationSelector("GMS_MulticastDestinationSelector");
        nobody.excludeUser(new UserIDImpl("b"));
        nobody.excludeUser(new UserIDImpl("c"));
        nobody.excludeUser(new UserIDImpl("d"));
        // No user is included or excluded, so this selector reaches every stream.
        GMS_MulticastDestinationSelector all = (GMS_MulticastDestinationSelector)
            a.m_publisher.createDestinationSelector("GMS_MulticastDestinationSelector");
        GMS_Message reply = a.m_publisher.request(text(a.m_publisher, "q1"), a.m_stream.findDestination(toB), 5000);
        assertEquals("re:q1", ((GMS_TextMessage) reply).getText());
        // three answers: the first is taken, the two others must not answer the next request
        reply = a.m_publisher.request(text(a.m_publisher, "q2"), a.m_stream.findDestination(all), 5000);
        assertEquals("re:q2", ((GMS_TextMessage) reply).getText());
        // b, c and d are all excluded, so no answer can come for q3. The null result within 500 ms
        // also shows that the extra answers left over from q2 were not taken as the reply to this
        // request.
        assertNull(a.m_publisher.request(text(a.m_publisher, "q3"), a.m_stream.findDestination(nobody), 500));
        // b's session keeps only its stream's publisher, none for the replies it sent
        Field publishers = progress.message.jclient.TopicSession.class.getDeclaredField("topicPublishers");
        publishers.setAccessible(true);
        // Exactly one publisher is found in b's session, even though b has sent replies.
        assertEquals(1, ((List<?>) publishers.get(b.m_subscriber.m_session)).size());
    }
}
