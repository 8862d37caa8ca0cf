package progress.message.zclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import broker.Broker;
import progress.message.client.Credentials;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENotConnected;

/**
 * Connections of the engine talking to the broker stand-in, started in-process on a free port.
 */
public class ConnectionTest {

    private Broker broker;

    /** Keeps what a handler is given. */
    static class Inbox implements IMessageHandler {
        final LinkedBlockingQueue<Envelope> received = new LinkedBlockingQueue<Envelope>();

        public void handleMessage(Session session, Envelope envelope) {
            received.add(envelope);
        }

        String next(long millis) throws Exception {
            Envelope e = received.poll(millis, TimeUnit.MILLISECONDS);
            return e == null ? null : e.getMessage().getSubject();
        }
    }

    @Before
    public void startBroker() throws Exception {
        broker = new Broker(0, null, -1);
        broker.start();
    }

    @After
    public void stopBroker() throws Exception {
        broker.stop();
    }

    private Connection open(String appId, Credentials credentials, MessageHandler handler)
            throws Exception {
        Connection c = new Connection(appId, credentials, handler);
        c.connect("tcp://localhost:" + broker.getPort(), false);
        return c;
    }

    /** Binds a handler to the subject and subscribes to it at the broker. */
    private Inbox subscribe(Connection c, String subject) throws Exception {
        Inbox inbox = new Inbox();
        MessageHandler handler = new MessageHandler(inbox);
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
        Connection receiver = open("receiver", null, new MessageHandler());
        Connection sender = open("sender", null, new MessageHandler());
        Inbox inbox = subscribe(receiver, "news.sports");

        sender.getDefaultSession().publish(text("news.sports", "goal"));

        Envelope e = inbox.received.poll(5, TimeUnit.SECONDS);
        assertEquals("news.sports", e.getMessage().getSubject());
        assertEquals("goal", e.getMessage().readUTF());
        receiver.disconnect(true);
        sender.disconnect(true);
    }

    /** Subscribes a new connection that binds nothing, so its default handler gets all it is sent. */
    private Inbox listen(String appId, String subject) throws Exception {
        Inbox inbox = new Inbox();
        Connection c = open(appId, null, new MessageHandler(inbox));
        c.getDefaultSession().subscribe(subject);
        c.startDelivery();
        return inbox;
    }

    @Test(timeout = 20000)
    public void wildcardSubscriptionsGetEveryMatchingSubjectAndNothingElse() throws Exception {
        Inbox oneLevel = listen("one", "a.*");
        Inbox moreLevels = listen("more", "a.#");
        Inbox endsInC = listen("last", "#.c");
        Session publisher = open("publisher", null, new MessageHandler()).getDefaultSession();

        publisher.publish(text("a.b.c", "1"));
        publisher.publish(text("a.b", "2"));
        publisher.publish(text("a", "3"));

        assertEquals("a.b", oneLevel.next(5000));
        assertEquals("a.b.c", moreLevels.next(5000));
        assertEquals("a.b", moreLevels.next(5000));
        assertEquals("a.b.c", endsInC.next(5000));
        assertNull(oneLevel.next(300));
        assertNull(moreLevels.next(300));
        assertNull(endsInC.next(300));
    }

    @Test(timeout = 20000)
    public void requestGetsTheReplyOfTheSubscriber() throws Exception {
        Connection service = open("service", null, new MessageHandler());
        MessageHandler answering = new MessageHandler(new IMessageHandler() {
            public void handleMessage(Session session, Envelope request) {
                try {
                    session.reply(text(null, "re: " + request.getMessage().readUTF()), request);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        service.addMessageHandler(answering);
        answering.bind("svc.echo");
        answering.getSession().subscribe("svc.echo");
        service.startDelivery();
        Connection client = open("client", null, new MessageHandler());

        Message reply = client.getDefaultSession().request(text("svc.echo", "hello"), 5);

        assertEquals("re: hello", reply.readUTF());
    }

    @Test(timeout = 20000)
    public void durableSubscriptionKeepsWhatIsPublishedWhileItsConnectionIsGone() throws Exception {
        Connection durable = open("$DURABLE$s1$keep", null, new MessageHandler());
        Label persistent = new Label();
        persistent.setPersistent(true);
        durable.getDefaultSession().submitSubscription("orders.new", persistent);
        durable.disconnect(true);

        Session publisher = open("publisher", null, new MessageHandler()).getDefaultSession();
        publisher.publish(text("orders.new", "kept"));

        Connection again = open("$DURABLE$s1$keep", null, new MessageHandler());
        Subscription[] found = again.getSubscriptions("#");
        assertEquals(1, found.length);
        assertEquals("orders.new", found[0].getSubjectName());
        Inbox inbox = new Inbox();
        MessageHandler handler = new MessageHandler(inbox);
        handler.setGuaranteed(true);
        again.addMessageHandler(handler);
        handler.bind("orders.new");
        again.startDelivery();
        Envelope e = inbox.received.poll(5, TimeUnit.SECONDS);
        assertEquals("kept", e.getMessage().readUTF());

        found[0].cancel();
        assertEquals(0, again.getSubscriptions("#").length);
    }

    @Test(timeout = 20000)
    public void droppedBrokerEndsWaitingRequestsAndTellsTheHandlers() throws Exception {
        Inbox defaults = new Inbox();
        final Connection c = open("dropped", null, new MessageHandler(defaults));
        c.startDelivery();
        final Exception[] ended = new Exception[1];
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
        Thread.sleep(500);

        broker.stop();

        waiting.join(5000);
        assertTrue(ended[0] instanceof ENotConnected);
        assertEquals("$SYS.client.brokerConnectionDropped", defaults.next(5000));
    }

    @Test(timeout = 20000)
    public void passwordLoginAcceptsTheRightPasswordOnly() throws Exception {
        broker.stop();
        Hashtable users = new Hashtable();
        users.put("alice", "secret");
        broker = new Broker(0, users, -1);
        broker.start();

        Connection ok = open("app", new Credentials("alice", "secret"), new MessageHandler());
        assertEquals("alice", ok.getEffectiveUid());
        try {
            open("app", new Credentials("alice", "wrong"), new MessageHandler());
            fail("wrong password accepted");
        } catch (EInvalidUserId expected) {
        }
        try {
            open("app", new Credentials("bob", "secret"), new MessageHandler());
            fail("unknown user accepted");
        } catch (EInvalidUserId expected) {
        }
    }
}
