/*
 * Starts a separate in-process broker on a free port for each test, with an optional user table
 * and HTTP port, and checks one connection concern per test. The concerns are password login,
 * connecting through an http URL, rebuilding factories and destinations from References with
 * AdministeredObjectFactory, and start, stop, close and a dropped broker. roundTrip and told are
 * shared helpers that JmsJobsTest also calls. told must be called before the broker stops, so the
 * listener is already in place when the drop is reported with error code "-5".
 */
package progress.message.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.Test;

import broker.Broker;

/**
 * The connection jobs J9-J12 (login, HTTP tunnel, JNDI references, lifecycle), each against a
 * broker stand-in of its own.
 */
public class JmsConnectionJobsTest {

    static Broker start(Hashtable users, int httpPort) throws Exception {
        // Port 0 lets the broker choose a free port, which callers read back with getPort.
        Broker broker = new Broker(0, users, httpPort);
        broker.start();
        return broker;
    }

    /** Publishes a text on a topic of the connection and returns what its subscriber got. */
    static String roundTrip(TopicConnection c, String text) throws JMSException {
        // Ack mode 1 is AUTO_ACKNOWLEDGE; the subscriber exists before the publish, so the
        // non-durable subscription is in place when the message goes out.
        TopicSession s = c.createTopicSession(false, 1);
        Topic topic = s.createTopic("jobs.roundtrip");
        TopicSubscriber subscriber = s.createSubscriber(topic);
        c.start();
        s.createPublisher(topic).publish(s.createTextMessage(text));
        // receive returns null after 5000 ms with nothing delivered, and getText on that null then
        // throws, failing the test.
        return ((TextMessage) subscriber.receive(5000)).getText();
    }

    /** Gives what the connection's exception listener is told. */
    static LinkedBlockingQueue<JMSException> told(TopicConnection c) throws JMSException {
        // final so the anonymous listener, which the connection calls on its own thread, can add
        // to it; callers poll it with a timeout.
        final LinkedBlockingQueue<JMSException> told = new LinkedBlockingQueue<JMSException>();
        c.setExceptionListener(new ExceptionListener() {
            public void onException(JMSException e) {
                told.add(e);
            }
        });
        return told;
    }

    /** J9 */
    @Test(timeout = 30000)
    public void loginAcceptsTheRightPasswordAndRefusesAWrongOne() throws Exception {
        Hashtable users = new Hashtable();
        users.put("alice", "secret");
        Broker broker = start(users, -1);
        String url = "tcp://localhost:" + broker.getPort();
        try {
            TopicConnection c =
                new TopicConnectionFactory(url).createTopicConnection("alice", "secret");
            // getUsername belongs to the client Connection class, hence the cast.
            assertEquals("alice", ((Connection) c).getUsername());
            assertEquals("in", roundTrip(c, "in"));
            c.close();
            try {
                // Queue connections are checked against the same user table, and a wrong password
                // must raise JMSSecurityException specifically.
                new QueueConnectionFactory(url).createQueueConnection("alice", "wrong");
                fail("wrong password accepted");
            } catch (JMSSecurityException expected) {
            }
        } finally {
            broker.stop();
        }
    }

    /** J10, and a tunnelled connection told of a dropped broker still closes. */
    @Test(timeout = 30000)
    public void httpUrlConnectsThroughTheTunnel() throws Exception {
        // Binding port 0 yields a free port number; the socket is closed so the broker's HTTP
        // listener can take that port.
        ServerSocket free = new ServerSocket(0);
        int httpPort = free.getLocalPort();
        free.close();
        Broker broker = start(null, httpPort);
        TopicConnection c =
            new TopicConnectionFactory("http://localhost:" + httpPort).createTopicConnection();
        LinkedBlockingQueue<JMSException> told = told(c);
        assertEquals("tunnelled", roundTrip(c, "tunnelled"));
        // Stopping the broker drops the tunnel. The listener must be told within 5 s, because poll
        // returns null after that and getErrorCode would then throw.
        broker.stop();
        assertEquals("-5", told.poll(5, TimeUnit.SECONDS).getErrorCode());
        try {
            c.close();
        } catch (JMSException unsubscribeFailed) {
            // Ahead of the drop handler's own close, the subscriber's unsubscribe finds the broker
            // gone; a failed close can be retried, and now closes what is left.
            c.close();
        }
    }

    /** J11 */
    @Test(timeout = 30000)
    public void referencesRebuildFactoriesAndDestinations() throws Exception {
        Broker broker = start(null, -1);
        try {
            // Each object is turned into a Reference and rebuilt with null name, context and
            // environment, so everything needed must travel inside the Reference.
            AdministeredObjectFactory objects = new AdministeredObjectFactory();
            TopicConnectionFactory topics =
                new TopicConnectionFactory("tcp://localhost:" + broker.getPort(), "refs");
            TopicConnectionFactory rebuilt = (TopicConnectionFactory)
                objects.getObjectInstance(topics.getReference(), null, null, null);
            TopicConnection c = rebuilt.createTopicConnection();
            // The connect ID is the factory's second constructor argument "refs" followed by
            // "$CONNECTION$", which shows that argument survived the Reference.
            assertEquals("refs$CONNECTION$", ((Connection) c).getConnectID());
            assertEquals("back", roundTrip(c, "back"));
            c.close();

            // A URL with only host and port and no scheme still rebuilds into a factory that can
            // connect.
            QueueConnectionFactory queues = new QueueConnectionFactory("localhost:" + broker.getPort());
            Object back = objects.getObjectInstance(queues.getReference(), null, null, null);
            ((QueueConnectionFactory) back).createQueueConnection().close();
            back = objects.getObjectInstance(new Queue("q1").getReference(), null, null, null);
            assertEquals("q1", ((Queue) back).getQueueName());
            // The name is fully qualified because the javax.jms.Topic import already takes the
            // simple name.
            back = objects.getObjectInstance(new progress.message.jclient.Topic("a.b").getReference(),
                                             null, null, null);
            assertEquals("a.b", ((Topic) back).getTopicName());
        } finally {
            broker.stop();
        }
    }

    /** J12 */
    @Test(timeout = 30000)
    public void startStopDeliveryAndTheExceptionListenerToldOfADroppedBroker() throws Exception {
        Broker broker = start(null, -1);
        TopicConnection c = new TopicConnectionFactory("tcp://localhost:" + broker.getPort())
            .createTopicConnection();
        c.setClientID("lifecycle");
        assertEquals("lifecycle", c.getClientID());
        LinkedBlockingQueue<JMSException> told = told(c);
        TopicSession s = c.createTopicSession(false, 1);
        Topic topic = s.createTopic("j12.life");
        TopicSubscriber subscriber = s.createSubscriber(topic);
        TopicPublisher publisher = s.createPublisher(topic);
        // The connection has not been started, so receive(500) gets nothing; the message arrives
        // once start is called, and stop holds back "stopped again" the same way.
        publisher.publish(s.createTextMessage("while stopped"));
        assertNull(subscriber.receive(500));
        c.start();
        assertEquals("while stopped", ((TextMessage) subscriber.receive(5000)).getText());
        c.stop();
        publisher.publish(s.createTextMessage("stopped again"));
        assertNull(subscriber.receive(500));
        c.start();
        assertEquals("stopped again", ((TextMessage) subscriber.receive(5000)).getText());
        TopicConnection closed = new TopicConnectionFactory("tcp://localhost:" + broker.getPort())
            .createTopicConnection();
        closed.close();
        try {
            // Once closed, a connection must refuse to create sessions.
            closed.createTopicSession(false, 1);
            fail("made a session on a closed connection");
        } catch (JMSException expected) {
        }

        broker.stop();
        assertEquals("-5", told.poll(5, TimeUnit.SECONDS).getErrorCode());
        try {
            // Even a persistent publish with priority 4 and no expiry must throw on the dropped
            // connection.
            publisher.publish(s.createTextMessage("dropped"), DeliveryMode.PERSISTENT, 4, 0);
            fail("published on a dropped connection");
        } catch (JMSException expected) {
        }
    }
}
