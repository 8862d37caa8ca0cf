/*
 * Shares one broker among all tests; it is started once for the class on a free port. Each test
 * uses destination names of its own, such as the j1 to j8 prefixes, ack.queue and durable.first,
 * so messages left by one test do not reach another. Helpers create started connections, a
 * listener that queues what it is given, text messages carrying an int property n for selectors,
 * and a message with a body type the client does not know. The tests cover topics with selectors,
 * wildcards and noLocal, durable subscriptions, queues with selectors, prefetch credit, browsing,
 * request and reply, transactions, recover, every message type, and acknowledgement when a
 * consumer closes.
 */
package progress.message.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Enumeration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueRequestor;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicRequestor;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import broker.Broker;

/**
 * The JMS jobs J1-J8 as a JMS user runs them (factory, connection, session, producer and
 * consumer) against one broker stand-in, and the acknowledgement rules they rest on.
 */
public class JmsJobsTest {

    /**
     * Set by startBroker before any test runs and shared by all of them.
     */
    private static Broker broker;
    private static String url;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new Broker(0, null, -1);
        broker.start();
        // getPort returns the port the broker picked for port 0.
        url = "tcp://localhost:" + broker.getPort();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.stop();
    }

    /**
     * The client ID is set before start, as JMS requires for durable subscriptions such as those
     * in J2 and the reopen test; connections come back started, so consumers receive messages as
     * soon as they exist.
     */
    static TopicConnection topics(String clientID) throws JMSException {
        TopicConnection c = new TopicConnectionFactory(url).createTopicConnection();
        if (clientID != null)
            c.setClientID(clientID);
        c.start();
        return c;
    }

    static QueueConnection queues() throws JMSException {
        QueueConnection c = new QueueConnectionFactory(url).createQueueConnection();
        c.start();
        return c;
    }

    /** Keeps what a listener is given. */
    static class Inbox implements MessageListener {
        /**
         * Filled on the delivery thread and read on the test thread through poll with a timeout.
         */
        final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

        public void onMessage(Message m) {
            received.add(m);
        }

        String next(long millis) throws Exception {
            // Returns null when nothing arrives within millis, and text passes that null through.
            return text(received.poll(millis, TimeUnit.MILLISECONDS));
        }
    }

    static String text(Message m) throws JMSException {
        // Passing null through lets timed-out receives be compared with assertNull; a message that
        // is not a TextMessage throws ClassCastException.
        return m == null ? null : ((TextMessage) m).getText();
    }

    static TextMessage message(javax.jms.Session s, String text, int n) throws JMSException {
        TextMessage m = s.createTextMessage(text);
        // The n property is what selectors such as "n > 1" test.
        m.setIntProperty("n", n);
        return m;
    }

    /** A message whose body type this client does not know, as from a later client. */
    static TextMessage unknownType(javax.jms.Session s) throws JMSException {
        TextMessage m = s.createTextMessage("unknown type");
        ((progress.message.jclient.Message) m).envelope.setBodyType((short) 99);
        return m;
    }

    /** J1 */
    @Test(timeout = 30000)
    public void topicsReachSubscribersBySelectorWildcardListenerAndNoLocal() throws Exception {
        TopicConnection pubConn = topics(null);
        TopicConnection subConn = topics(null);
        // Ack mode 1 is AUTO_ACKNOWLEDGE here and in the other sessions created with 1.
        TopicSession pubSession = pubConn.createTopicSession(false, 1);
        TopicSession subSession = subConn.createTopicSession(false, 1);
        Topic topic = pubSession.createTopic("j1.news.sport");
        TopicSubscriber all = subSession.createSubscriber(topic);
        // This subscriber takes only messages with n > 1, so of the two published it gets only
        // "two".
        TopicSubscriber selected = subSession.createSubscriber(topic, "n > 1", false);
        // The * stands for exactly one level, so j1.*.sport matches j1.news.sport.
        TopicSubscriber wildcard = subSession.createSubscriber(subSession.createTopic("j1.*.sport"));
        // noLocal on the publisher's own connection suppresses both messages; othersOnly also has
        // noLocal set but sits on the other connection, so it receives them.
        TopicSubscriber notMine = pubSession.createSubscriber(topic, null, true);
        TopicSubscriber othersOnly = subSession.createSubscriber(topic, null, true);
        // Registered before the unknown-type publish, so the report lands in this queue.
        LinkedBlockingQueue<JMSException> told = JmsConnectionJobsTest.told(subConn);
        Inbox inbox = new Inbox();
        // This listener gets a session of its own, since JMS forbids synchronous receive on a
        // session that has a message listener; j1.# matches the topic published to.
        subConn.createTopicSession(false, 1).createSubscriber(subSession.createTopic("j1.#"))
            .setMessageListener(inbox);

        TopicPublisher publisher = pubSession.createPublisher(topic);
        publisher.publish(message(pubSession, "one", 1));
        publisher.publish(message(pubSession, "two", 2));

        // receive() without a timeout blocks until a message arrives; only the 30 s test timeout
        // bounds it.
        assertEquals("one", text(all.receive()));
        assertEquals("two", text(all.receive(5000)));
        assertEquals("two", text(selected.receive(5000)));
        // "one" fails the selector and was never delivered here, so nothing is waiting.
        assertNull(selected.receiveNoWait());
        assertEquals("one", text(wildcard.receive(5000)));
        assertEquals("one", inbox.next(5000));
        assertEquals("two", inbox.next(5000));
        // 500 ms with nothing received shows noLocal held back both messages.
        assertNull(notMine.receive(500));
        assertEquals("one", text(othersOnly.receive(5000)));
        try {
            // "n >" is incomplete, so creating the subscriber throws InvalidSelectorException.
            subSession.createSubscriber(topic, "n >", false);
            fail("bad selector accepted");
        } catch (javax.jms.InvalidSelectorException expected) {
        }
        // a message of a body type this client does not know is reported, not dropped unseen
        publisher.publish(unknownType(pubSession));
        // Only the report reaching the exception listener within 5 s is checked, not which
        // subscriber caused it.
        assertNotNull(told.poll(5, TimeUnit.SECONDS));
        pubConn.close();
        subConn.close();
    }

    /** J2 */
    @Test(timeout = 30000)
    public void durableSubscriberGetsWhatWasPublishedWhileClosedUntilUnsubscribed()
            throws Exception {
        TopicConnection c = topics("j2client");
        TopicSession s = c.createTopicSession(false, javax.jms.Session.CLIENT_ACKNOWLEDGE);
        Topic topic = s.createTopic("j2.orders");
        TopicPublisher publisher = s.createPublisher(topic);
        // Creating and closing the durable subscription "keep" registers it, so the next publish
        // is kept for it.
        s.createDurableSubscriber(topic, "keep").close();

        publisher.publish(s.createTextMessage("while closed"));
        // Reopened with the same name, topic and client ID, it receives what was published while
        // it was closed.
        TopicSubscriber again = s.createDurableSubscriber(topic, "keep");
        Message got = again.receive(5000);
        assertEquals("while closed", text(got));
        again.close();
        // In CLIENT_ACKNOWLEDGE the message stays unacknowledged until this call, which comes
        // after the subscriber has closed.
        got.acknowledge();
        // Unsubscribe removes the subscription, so nothing keeps the next publish; a new "keep"
        // subscription starts empty and gets nothing in 1 s.
        s.unsubscribe("keep");
        publisher.publish(s.createTextMessage("after unsubscribe"));

        assertNull(s.createDurableSubscriber(topic, "keep").receive(1000));
        c.close();
    }

    /** J3 */
    @Test(timeout = 30000)
    public void queueReceiversTakeEachMessageOnceAndTheirSelectorAppliesAtTheBroker()
            throws Exception {
        QueueConnection c = queues();
        QueueSession s = c.createQueueSession(false, 1);
        Queue queue = s.createQueue("j3.work");
        QueueSender sender = s.createSender(queue);
        sender.send(message(s, "low", 1));
        sender.send(message(s, "high", 2));

        // The selector is applied at the broker: "high" is returned even though "low" is ahead of
        // it, and "low" stays queued for the next receiver.
        QueueReceiver high = s.createReceiver(queue, "n > 1");
        assertEquals("high", text(high.receiveNoWait()));
        assertNull(high.receiveNoWait());
        high.close();
        QueueReceiver any = s.createReceiver(queue);
        assertEquals("low", text(any.receive()));
        // Each queue message goes to only one receiver, so once "low" is taken nothing is left.
        assertNull(any.receive(300));
        any.close();
        Inbox inbox = new Inbox();
        // A session of its own again, because this one gets a listener.
        c.createQueueSession(false, 1).createReceiver(queue).setMessageListener(inbox);
        sender.send(message(s, "heard", 3));
        assertEquals("heard", inbox.next(5000));
        try {
            s.createReceiver(queue, "n >");
            fail("bad selector accepted");
        } catch (javax.jms.InvalidSelectorException expected) {
        }

        // the credit asked of the broker stays counted right: past messages this client cannot
        // build, and past receiveNoWait's answers
        sender = s.createSender(s.createQueue("j3.unknown"));
        // Two messages the client cannot build come ahead of g1 and g2; the receiver must pass
        // over them and still receive both of the others.
        sender.send(unknownType(s));
        sender.send(unknownType(s));
        sender.send(message(s, "g1", 1));
        sender.send(message(s, "g2", 2));
        QueueReceiver past = s.createReceiver(s.createQueue("j3.unknown"));
        assertEquals("g1", text(past.receive(5000)));
        assertEquals("g2", text(past.receive(5000)));
        Queue credit = s.createQueue("j3.credit");
        sender = s.createSender(credit);
        for (int i = 1; i <= 4; i++)
            sender.send(message(s, "m" + i, i));
        QueueReceiver one = s.createReceiver(credit);
        ((progress.message.jclient.QueueReceiver) one).setPrefetchCount(1);
        assertEquals("m1", text(one.receiveNoWait()));
        assertEquals("m2", text(one.receiveNoWait()));
        assertEquals("m3", text(one.receive(5000)));
        // A timeout of 0 means no limit in JMS; m4 is already queued, so the call returns at once.
        assertEquals("m4", text(one.receive(0)));
        sender.send(message(s, "no time limit", 5));
        // Here the message was sent just before, so the blocking receive ends when it arrives;
        // only the 30 s test timeout guards against a hang.
        assertEquals("no time limit", text(one.receive(0)));
        c.close();
    }

    /** J4 */
    @Test(timeout = 30000)
    public void browserEnumeratesTheQueueWithoutTakingIt() throws Exception {
        QueueConnection c = queues();
        QueueSession s = c.createQueueSession(false, 1);
        Queue queue = s.createQueue("j4.work");
        QueueSender sender = s.createSender(queue);
        sender.send(message(s, "first", 1));
        sender.send(message(s, "second", 2));

        // Enumerating the browser does not consume anything, as the receiver below shows by
        // getting both messages in order.
        Enumeration e = s.createBrowser(queue).getEnumeration();
        assertEquals("first", text((Message) e.nextElement()));
        assertEquals("second", text((Message) e.nextElement()));
        long asked = System.currentTimeMillis();
        // hasMoreElements at the end of the queue must answer within 3000 ms instead of waiting
        // out a long timeout.
        assertFalse(e.hasMoreElements());
        assertTrue(System.currentTimeMillis() - asked < 3000);
        QueueReceiver receiver = s.createReceiver(queue);
        assertEquals("first", text(receiver.receive(5000)));
        assertEquals("second", text(receiver.receive(5000)));
        try {
            // Browser selectors are checked when the browser is created.
            s.createBrowser(queue, "n >");
            fail("bad selector accepted");
        } catch (javax.jms.InvalidSelectorException expected) {
        }
        c.close();
    }

    /** Answers each request with "re: " and its text, to its reply-to destination. */
    static class Responder implements MessageListener {
        /**
         * The session the request arrived on, which is used to send the reply.
         */
        final javax.jms.Session session;

        Responder(javax.jms.Session session) {
            this.session = session;
        }

        public void onMessage(Message request) {
            try {
                TextMessage reply = session.createTextMessage("re: " + text(request));
                // Requestors set a temporary destination as reply-to; a TemporaryQueue is a Queue,
                // and anything else is treated as a Topic.
                if (request.getJMSReplyTo() instanceof Queue)
                    ((QueueSession) session).createSender((Queue) request.getJMSReplyTo()).send(reply);
                else
                    ((TopicSession) session).createPublisher((Topic) request.getJMSReplyTo()).publish(reply);
            } catch (JMSException e) {
                // onMessage cannot throw checked exceptions, so they are wrapped; the requestor
                // then gets no answer.
                throw new RuntimeException(e);
            }
        }
    }

    /** J5 */
    @Test(timeout = 30000)
    public void requestorsGetTheAnswerThroughATemporaryDestination() throws Exception {
        TopicConnection tc = topics(null);
        TopicSession service = tc.createTopicSession(false, 1);
        Topic topic = service.createTopic("j5.service");
        // Each responder sits on its own session, attached before any request is made.
        service.createSubscriber(topic).setMessageListener(new Responder(service));
        QueueConnection qc = queues();
        QueueSession queueService = qc.createQueueSession(false, 1);
        Queue queue = queueService.createQueue("j5.service");
        queueService.createReceiver(queue).setMessageListener(new Responder(queueService));

        TopicSession ts = tc.createTopicSession(false, 1);
        // TopicRequestor sets a temporary topic as reply-to and blocks in request until the answer
        // comes; QueueRequestor below does the same with a temporary queue.
        Message answer = new TopicRequestor(ts, topic).request(ts.createTextMessage("topic?"));
        assertEquals("re: topic?", text(answer));
        QueueSession qs = qc.createQueueSession(false, 1);
        answer = new QueueRequestor(qs, queue).request(qs.createTextMessage("queue?"));
        assertEquals("re: queue?", text(answer));
        tc.close();
        qc.close();
    }

    /** J6 */
    @Test(timeout = 30000)
    public void transactedSessionSendsOnCommitAndRedeliversOnRollback() throws Exception {
        QueueConnection c = queues();
        // For a transacted session the acknowledgement mode is ignored, so 0 is passed.
        QueueSession tx = c.createQueueSession(true, 0);
        QueueSession plain = c.createQueueSession(false, 1);
        Queue queue = tx.createQueue("j6.work");
        QueueSender sender = tx.createSender(queue);
        sender.send(tx.createTextMessage("dropped"));
        // Rollback discards the uncommitted send of "dropped".
        tx.rollback();
        sender.send(tx.createTextMessage("kept"));
        QueueReceiver observer = plain.createReceiver(queue);
        // "kept" is held until commit, so the observer sees nothing within 500 ms.
        assertNull(observer.receive(500));
        tx.commit();
        // Only "kept" arrives, which shows the rollback dropped the earlier send.
        assertEquals("kept", text(observer.receive(5000)));
        // Closed so that the transacted receiver below is the only consumer of "work".
        observer.close();

        plain.createSender(queue).send(plain.createTextMessage("work"));
        QueueReceiver receiver = tx.createReceiver(queue);
        assertEquals("work", text(receiver.receive(5000)));
        // Rolling back a receive puts "work" back; the same receiver gets it again, flagged as
        // redelivered.
        tx.rollback();
        Message again = receiver.receive(5000);
        assertEquals("work", text(again));
        assertTrue(again.getJMSRedelivered());
        // Committing consumes it, so a fresh receiver on the plain session finds nothing.
        tx.commit();
        receiver.close();
        assertNull(plain.createReceiver(queue).receive(500));
        try {
            // Commit on a session that is not transacted throws javax.jms.IllegalStateException,
            // which the import puts in place of java.lang's.
            plain.commit();
            fail("committed a session that is not transacted");
        } catch (IllegalStateException expected) {
        }
        c.close();
    }

    /** J7 */
    @Test(timeout = 30000)
    public void recoverRedeliversWhatTheClientDidNotAcknowledge() throws Exception {
        TopicConnection c = topics(null);
        TopicSession s = c.createTopicSession(false, javax.jms.Session.CLIENT_ACKNOWLEDGE);
        Topic topic = s.createTopic("j7.ack");
        TopicSubscriber subscriber = s.createSubscriber(topic);
        TopicPublisher publisher = s.createPublisher(topic);
        publisher.publish(s.createTextMessage("a"));
        publisher.publish(s.createTextMessage("b"));

        assertEquals("a", text(subscriber.receive(5000)));
        // Nothing has been acknowledged, so recover redelivers from "a", flagged as redelivered,
        // followed by "b".
        s.recover();
        Message a = subscriber.receive(5000);
        assertEquals("a", text(a));
        assertTrue(a.getJMSRedelivered());
        Message b = subscriber.receive(5000);
        assertEquals("b", text(b));
        // Acknowledging "b" acknowledges everything the session received up to it, "a" included,
        // so the second recover has nothing to redeliver.
        b.acknowledge();
        s.recover();
        assertNull(subscriber.receive(500));
        c.close();

        // a listener's recover in AUTO_ACKNOWLEDGE gives the message back unacknowledged
        QueueConnection qc = queues();
        final QueueSession auto = qc.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        Queue queue = auto.createQueue("j7.auto");
        final QueueReceiver listened = auto.createReceiver(queue);
        final Inbox seen = new Inbox();
        // The first delivery calls recover, which hands the same message back flagged as
        // redelivered; on that second delivery the receiver is closed instead.
        listened.setMessageListener(new MessageListener() {
            public void onMessage(Message m) {
                seen.onMessage(m);
                try {
                    // closed before the redelivered message is acknowledged
                    if (m.getJMSRedelivered())
                        listened.close();
                    else
                        auto.recover();
                } catch (JMSException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        auto.createSender(queue).send(auto.createTextMessage("kept"));
        assertEquals("kept", seen.next(5000));
        assertEquals("kept", seen.next(5000));
        // Neither delivery was acknowledged, so a receiver on a new session still gets "kept".
        assertEquals("kept", text(qc.createQueueSession(false, 1).createReceiver(queue).receive(5000)));
        qc.close();
    }

    /** J8 */
    @Test(timeout = 30000)
    public void everyMessageTypeArrivesWithBodyPropertiesAndHeaders() throws Exception {
        TopicConnection c = topics(null);
        TopicSession s = c.createTopicSession(false, 1);
        Topic topic = s.createTopic("j8.types");
        TopicSubscriber subscriber = s.createSubscriber(topic);
        TopicPublisher publisher = s.createPublisher(topic);
        BytesMessage bytes = s.createBytesMessage();
        // A length of 0 writes nothing, so the body holds only the UTF string followed by the
        // Character.
        bytes.writeBytes(new byte[] { 1 }, 0, 0);
        bytes.writeUTF("bytes");
        // A Character passed to writeObject is written as a char, which is why readChar reads it
        // back.
        bytes.writeObject(Character.valueOf('c'));
        MapMessage map = s.createMapMessage();
        map.setInt("cleared", 1);
        // clearBody drops "cleared", so only "pi" remains, as itemExists confirms on the receiving
        // side.
        map.clearBody();
        map.setDouble("pi", 3.5);
        StreamMessage stream = s.createStreamMessage();
        stream.writeLong(8L);
        // A zero-length write again; on receipt, readBytes returns 0 for this empty field before
        // the string is read.
        stream.writeBytes(new byte[] { 1, 2 }, 0, 0);
        stream.writeString("stream");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // A comment comes before the root element, so the root is not the document's first child;
        // getDocumentElement must still find it.
        doc.appendChild(doc.createComment("before the root"));
        doc.appendChild(doc.createElement("order")).appendChild(doc.createTextNode("42"));
        // createXMLMessage belongs to the client Session class, hence the cast.
        Message[] sent = { s.createTextMessage("text"), bytes, map, stream,
                           s.createObjectMessage(new java.util.Date(9L)),
                           ((Session) s).createXMLMessage(doc) };
        // A javax.jms.Topic written as a lambda rather than the client's own class, to check that
        // a foreign reply-to destination travels by its name.
        javax.jms.Topic foreign = () -> "j8.types";
        for (int i = 0; i < sent.length; i++) {
            sent[i].setStringProperty("kind", "k" + i);
            sent[i].setBooleanProperty("flag", true);
            sent[i].setJMSCorrelationID("corr" + i);
            sent[i].setJMSType("type" + i);
            // Even indexes use the client's topic and odd ones the foreign one; both must come
            // back as a Topic named j8.types.
            sent[i].setJMSReplyTo(i % 2 == 0 ? topic : foreign);
            // Persistent delivery, priority 7 and time to live 0 (no expiry), each checked on the
            // received copy.
            publisher.publish(sent[i], DeliveryMode.PERSISTENT, 7, 0);
        }

        Message[] got = new Message[sent.length];
        for (int i = 0; i < sent.length; i++) {
            got[i] = subscriber.receive(5000);
            assertEquals("k" + i, got[i].getStringProperty("kind"));
            assertTrue(got[i].getBooleanProperty("flag"));
            assertEquals("corr" + i, got[i].getJMSCorrelationID());
            assertEquals("type" + i, got[i].getJMSType());
            assertEquals(7, got[i].getJMSPriority());
            assertEquals(DeliveryMode.PERSISTENT, got[i].getJMSDeliveryMode());
            assertTrue(got[i].getJMSMessageID().startsWith("ID:"));
            // Publish writes the assigned ID into the sent object, so the sent and received IDs
            // must match.
            assertEquals(sent[i].getJMSMessageID(), got[i].getJMSMessageID());
            assertEquals("j8.types", ((Topic) got[i].getJMSReplyTo()).getTopicName());
        }
        assertEquals("text", text(got[0]));
        assertEquals("bytes", ((BytesMessage) got[1]).readUTF());
        // Reads follow the order of the writes: the UTF string first, then the char.
        assertEquals('c', ((BytesMessage) got[1]).readChar());
        assertEquals(3.5, ((MapMessage) got[2]).getDouble("pi"), 0);
        assertFalse(((MapMessage) got[2]).itemExists("cleared"));
        assertEquals(8L, ((StreamMessage) got[3]).readLong());
        assertEquals(0, ((StreamMessage) got[3]).readBytes(new byte[2]));
        assertEquals("stream", ((StreamMessage) got[3]).readString());
        assertEquals(new java.util.Date(9L), ((ObjectMessage) got[4]).getObject());
        assertEquals("42", ((XMLMessage) got[5]).getDocument().getDocumentElement().getTextContent());
        // The sent objects stay writable after publish, so clearBody and setObject must not throw,
        // and publish has set their destination header.
        sent[0].clearBody();
        ((ObjectMessage) sent[4]).setObject(new java.util.Date(10L));
        assertEquals("j8.types", ((Topic) sent[0].getJMSDestination()).getTopicName());
        assertEquals("j8.types", ((Topic) sent[4].getJMSDestination()).getTopicName());
        // A Queue lambda set as reply-to is returned as given.
        sent[0].setJMSReplyTo((Queue) () -> "j8.queue");
        assertEquals("j8.queue", ((Queue) sent[0].getJMSReplyTo()).getQueueName());
        c.close();
    }

    /**
     * A queue acknowledgement takes the acknowledged message and those received before it, and it
     * holds when the receiver closes at once: the rest comes back, redelivered.
     */
    @Test(timeout = 30000)
    public void acknowledgedQueueMessagesStayTakenWhenTheReceiverCloses() throws Exception {
        QueueConnection c = queues();
        QueueSession s = c.createQueueSession(false, javax.jms.Session.CLIENT_ACKNOWLEDGE);
        Queue queue = s.createQueue("ack.queue");
        QueueSender sender = s.createSender(queue);
        for (int i = 1; i <= 5; i++)
            sender.send(message(s, "m" + i, i));

        QueueReceiver receiver = s.createReceiver(queue);
        Message[] got = new Message[5];
        for (int i = 0; i < 5; i++)
            got[i] = receiver.receive(5000);
        // In CLIENT_ACKNOWLEDGE, acknowledging m4 also acknowledges m1 to m3; even with the close
        // straight after, only m5 comes back, flagged as redelivered.
        got[3].acknowledge();
        receiver.close();

        Message again = s.createReceiver(queue).receive(5000);
        assertEquals("m5", text(again));
        assertTrue(again.getJMSRedelivered());
        c.close();
    }

    /**
     * What a durable subscriber took is not given again when it is reopened at once; reopened on
     * another topic it starts over there.
     */
    @Test(timeout = 30000)
    public void reopenedDurableSubscriberGetsOnlyWhatItHadNotTaken() throws Exception {
        TopicConnection c = topics("reopen");
        TopicSession s = c.createTopicSession(false, 1);
        Topic first = s.createTopic("durable.first");
        // Registers the durable subscription "d" on the first topic before m1 to m10 are published
        // to it.
        s.createDurableSubscriber(first, "d").close();
        TopicPublisher publisher = s.createPublisher(first);
        for (int i = 1; i <= 10; i++)
            publisher.publish(message(s, "m" + i, i));
        // Each reopening receives the next message only (m1, then m2, and so on), so what was
        // taken under AUTO_ACKNOWLEDGE is not given again, even though each subscriber closes
        // right away.
        for (int i = 1; i <= 10; i++) {
            TopicSubscriber durable = s.createDurableSubscriber(first, "d");
            assertEquals("m" + i, text(durable.receive(5000)));
            durable.close();
        }

        publisher.publish(s.createTextMessage("old topic"));
        Topic second = s.createTopic("durable.second");
        // Reopening "d" on another topic starts a fresh subscription there: "old topic" is not
        // delivered, and the first message received is "new topic", published after the reopening.
        TopicSubscriber durable = s.createDurableSubscriber(second, "d");
        s.createPublisher(second).publish(s.createTextMessage("new topic"));
        assertEquals("new topic", text(durable.receive(5000)));
        c.close();
    }
}
