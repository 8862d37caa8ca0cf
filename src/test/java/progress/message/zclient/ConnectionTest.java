/*
 * Runs the zclient connection code against a Broker that is started in-process on port 0 before
 * each test and stopped after it. open connects a Connection over tcp to that broker's port.
 * subscribe binds an Inbox handler to a subject, subscribes and starts delivery. Inbox collects
 * envelopes in a blocking queue that tests poll with a timeout. Several tests build envelopes,
 * labels, sideband data, hello mgrams and reply addresses directly, without using the broker.
 */
package progress.message.zclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import broker.Broker;
import progress.message.client.ENotConnected;
import progress.message.client.ETimeout;
import progress.message.util.ArrayUtil;

/**
 * Connections of the engine talking to the broker stand-in, started in-process on a free port.
 */
public class ConnectionTest {

    private Broker broker;

    /** Keeps what a handler is given. */
    static class Inbox implements IMessageHandler {
        /**
         * A blocking queue, so the test thread can wait with a timeout for envelopes that
         * handleMessage adds.
         */
        final LinkedBlockingQueue<Envelope> received = new LinkedBlockingQueue<Envelope>();

        public void handleMessage(Session session, Envelope envelope) {
            received.add(envelope);
        }

        String next(long millis) throws Exception {
            Envelope e = received.poll(millis, TimeUnit.MILLISECONDS);
            // Returns only the subject, or null when nothing arrives within millis.
            return e == null ? null : e.getMessage().getSubject();
        }
    }

    @Before
    public void startBroker() throws Exception {
        // Port 0 lets the broker take a free port, which open reads back through getPort.
        broker = new Broker(0, null, -1);
        broker.start();
    }

    @After
    public void stopBroker() throws Exception {
        broker.stop();
    }

    private Connection open(String appId, MessageHandler handler)
            throws Exception {
        Connection c = new Connection(appId, null, handler);
        c.connect("tcp://localhost:" + broker.getPort(), false);
        return c;
    }

    /** Binds a handler to the subject and subscribes to it at the broker. */
    private Inbox subscribe(Connection c, String subject) throws Exception {
        Inbox inbox = new Inbox();
        MessageHandler handler = new MessageHandler(inbox);
        // The handler is added and bound, and the subject subscribed, before delivery starts.
        c.addMessageHandler(handler);
        handler.bind(subject);
        handler.getSession().subscribe(subject);
        c.startDelivery();
        return inbox;
    }

    private static Message text(String subject, String text) throws Exception {
        Message m = new Message(subject);
        m.writeUTF(text);
        return m;
    }

    @Test(timeout = 20000)
    public void publishedMessageReachesTheSubscriberOfAnotherConnection() throws Exception {
        Connection receiver = open("receiver", new MessageHandler());
        Connection sender = open("sender", new MessageHandler());
        Inbox inbox = subscribe(receiver, "news.sports");

        // Published on the sender's default session; the receiver gets it only through its own
        // subscription.
        sender.getDefaultSession().publish(text("news.sports", "goal"));

        Envelope e = inbox.received.poll(5, TimeUnit.SECONDS);
        assertEquals("news.sports", e.getMessage().getSubject());
        assertEquals("goal", e.getMessage().readUTF());
        // Making a connection is expected to have set SessionConfig.CONFIGURED.
        assertTrue(SessionConfig.CONFIGURED);
        receiver.disconnect(true);
        sender.disconnect(true);
    }

    @Test(timeout = 20000)
    public void droppedBrokerEndsWaitingRequestsAndTellsTheHandlers() throws Exception {
        Inbox defaults = new Inbox();
        final Connection c = open("dropped", new MessageHandler(defaults));
        c.startDelivery();
        final Exception[] ended = new Exception[1];
        // A request that no one answers blocks, so this thread keeps whatever exception ends it.
        Thread waiting = new Thread() {
            public void run() {
                try {
                    c.getDefaultSession().request(text("nobody.answers", "?"));
                } catch (Exception e) {
                    ended[0] = e;
                }
            }
        };
        waiting.start();
        // Lets the request go out and start waiting before the broker stops.
        Thread.sleep(500);

        broker.stop();

        waiting.join(5000);
        // Losing the broker must end the waiting request with ENotConnected. The default handler
        // must then get a message whose subject is $SYS.client.brokerConnectionDropped.
        assertTrue(ended[0] instanceof ENotConnected);
        assertEquals("$SYS.client.brokerConnectionDropped", defaults.next(5000));
    }

    @Test(timeout = 20000)
    public void theSendersMgramDumpParsesARequest() throws Exception {
        Connection c = open("dumped", new MessageHandler());
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The dump is printed to System.out, so output is captured here and restored in finally.
        System.setOut(new PrintStream(dump, true));
        try {
            ((ClientSender) c.getSender()).debugFlags = 1;
            // With debugFlags set to 1 the sender prints each mgram. This request, given a timeout
            // argument of 1, is expected to end in ETimeout, which is ignored.
            c.getDefaultSession().request(new Envelope(text("dump.me", "?")), 1);
        } catch (ETimeout expected) {
        } finally {
            System.setOut(out);
        }
        // The captured output, used as the failure message, must show the request's subject.
        assertTrue(dump.toString(), dump.toString().contains("Subject: dump.me"));
        c.disconnect(true);
    }

    @Test
    public void envelopesLabelsAndSidebandsKeepWhatTheyHold() throws Exception {
        // an envelope without label or body, then more data on the same stream
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // An envelope with no label or body must read back exactly its own bytes, so the int
        // written after it still reads as 7.
        new Envelope(new Message("no.body")).serialize(out);
        out.writeInt(7);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("no.body", Envelope.unserialize(in).getMessage().getSubject());
        assertEquals(7, in.readInt());

        Label label = new Label();
        label.setPriority((byte) 4);
        label.setReplyPriority((byte) 9);
        label.setNonStop(true);
        // A copied label equals its original. Setting a publish time or an expiration makes a
        // label differ from a default one.
        assertTrue(new Label(label).equals(label));
        Label timed = new Label();
        timed.setPublishTime(new Date());
        assertFalse(timed.equals(new Label()));
        Label expiring = new Label();
        expiring.setExpiration(new Date());
        assertFalse(expiring.equals(new Label()));

        // one object reading a full record, then a bare one
        SidebandData full = new SidebandData();
        full.setRouting("node");
        full.setTimestamp(5);
        full.setBrokerIdentity(1, 2, "broker");
        full.getProperties().put("k", "v");
        SidebandData reused = new SidebandData();
        // Reading a bare record into an object that earlier held a full one must reset its
        // routing, timestamp, broker ID and properties.
        reused.deserialize(full.toByteArray(), 0);
        reused.deserialize(new SidebandData().toByteArray(), 0);
        assertNull(reused.getRouting());
        assertEquals(0, reused.getTimestamp());
        assertEquals(0, reused.getBrokerID());
        assertTrue(reused.getProperties().isEmpty());
    }

    @Test
    public void helloAsksForLoadBalancingOnlyWhenTold() throws Exception {
        Mgram without = new Mgram(ConnectHandshaker.buildClientHello(false, null));
        Mgram with = new Mgram(ConnectHandshaker.buildClientHello(true, "data"));
        // The short two bytes into the hello's payload is 0 without load balancing and 1 with it.
        assertEquals(0, ArrayUtil.readShort(without.m_data, without.m_payload_loc + 2));
        assertEquals(1, ArrayUtil.readShort(with.m_data, with.m_payload_loc + 2));
    }

    @Test
    public void replyToAShortRedispatchAddressIsDroppedWithoutAnError() throws Exception {
        // A 2-byte level count plus three 4-byte levels gives 14 bytes. The count is 3, and offset
        // 10 is the third level's int.
        byte[] threeLevels = new byte[2 + 3 * 4];
        ArrayUtil.writeShort(threeLevels, 0, (short) 3);
        ArrayUtil.writeInt(threeLevels, 10, -54234532);
        Envelope reply = new Envelope(new Message("a.b.c"));
        reply.setDestAddr(threeLevels, 3);
        // A null session is passed. The test passes if handleMessage returns without throwing.
        new SystemMessageHandler().handleMessage(null, reply);
    }

    @Test(timeout = 20000)
    public void killWaitingForSendReturnsAfterTheWriterDiedOnAWriteError() throws Exception {
        final Connection c = open("killed", new MessageHandler());
        final ClientSender sender = (ClientSender) c.getSender();
        // holding the connection keeps the receive thread from stopping the writer before it fails
        synchronized (c) {
            // Closing the connection and then sending makes the writer fail on its write. The loop
            // waits until the sender reports the connection dropped.
            c.close();
            sender.send(Mgram.buildPingRequest(new byte[8], c.getChannel()));
            while (!sender.getConnDropped())
                Thread.sleep(10);
        }
        // Waits for the sender thread to end after its failure.
        sender.join(5000);
        Thread kill = new Thread() {
            public void run() {
                sender.kill(true, c.getChannel());
            }
        };
        // A daemon thread, so a hung kill cannot keep the JVM running. The test fails if it is
        // still alive after 5 seconds.
        kill.setDaemon(true);
        kill.start();
        kill.join(5000);
        assertFalse(kill.isAlive());
    }
}
