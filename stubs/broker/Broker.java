// Stand-in for the message broker this client was written for, which cannot be had. A small
// working broker that speaks the client's own wire protocol through the project's classes (Mgram
// frames, ConnectHandshaker in broker mode, Envelope for its own messages, jclient.parser for
// queue selectors) and does the routing: topics with * and # wildcards, replies, queues with
// selectors and browsing, durable subscriptions, transactions, temporary queues, ping,
// disconnect, and password login from a user list. It keeps everything in memory. What the
// client's sources leave open of the conversation is done as the top of
// progress.message.zclient.Connection describes.
//
//   java -cp ... broker.Broker [-port 2506] [-users <file>] [-http <port>]
//
// -users names a file of "user=password" lines; without it no login is checked. -http also
// listens for clients coming through the HTTP tunnel. Tests run it in-process:
// new Broker(0, users, -1), start(), getPort(), stop().
package broker;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.DeliveryMode;

import progress.message.jclient.parser.MessageSelector;
import progress.message.jclient.parser.ParseException;
import progress.message.jclient.parser.Selector;
import progress.message.jclient.parser.TokenMgrError;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.util.ArrayUtil;
import progress.message.util.QueueUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.IUser;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Mgram;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.SessionConfig;

public class Broker implements IUser {
    static final String NAME = "standin";

    /** A message kept for a queue or a durable subscription until a client acks it. */
    static final class Held {
        final Mgram frame;
        /** The list the message is kept in. */
        final Vector owner;
        Client lockedBy;
        boolean delivered;
        /** The message as selectors see it, made on the first selector check. */
        progress.message.jclient.Message view;

        Held(Mgram frame, Vector owner) {
            this.frame = frame;
            this.owner = owner;
        }
    }

    /** A subscription; a durable one has a key (user and application id) and keeps messages. */
    static final class Sub {
        final String subject;
        final String durableKey;
        final Vector stored = new Vector();
        Client owner;

        Sub(String subject, Client owner, String durableKey) {
            this.subject = subject;
            this.owner = owner;
            this.durableKey = durableKey;
        }
    }

    static final class Queue {
        final Vector messages = new Vector();
        Client tempOwner;
    }

    static final class Receiver {
        final Object selector;
        int credit;

        Receiver(Object selector) {
            this.selector = selector;
        }
    }

    static final class Browser {
        final Object selector;
        final Object[] snapshot;
        int next;

        Browser(Object selector, Object[] snapshot) {
            this.selector = selector;
            this.snapshot = snapshot;
        }
    }

    /** Work of a transaction, applied at commit: frames to publish or enqueue, acked trackings. */
    static final class Txn {
        final Client owner;
        final Vector work = new Vector();

        Txn(Client owner) {
            this.owner = owner;
        }
    }

    private int port;
    private Hashtable users;
    private int httpPort;
    private ProgressServerSocket tcpServer;
    private ProgressServerSocket httpServer;
    private Vector acceptors = new Vector();

    private Vector clients = new Vector();
    private Vector subs = new Vector();
    private Hashtable queues = new Hashtable();
    private Hashtable txns = new Hashtable();
    /** Guaranteed deliveries waiting for an ack, by tracking number, unique in the broker. */
    private Hashtable pending = new Hashtable();
    private long lastTracking;
    private int lastId;
    private int lastTid;
    private long lastSequence;

    /**
     * @param port the TCP port, 0 for a free one
     * @param users user name to password, null to check no login
     * @param httpPort the port of the HTTP tunnel, -1 for none
     */
    public Broker(int port, Hashtable users, int httpPort) {
        this.port = port;
        this.httpPort = httpPort;
        if (users != null) {
            this.users = new Hashtable();
            for (Enumeration e = users.keys(); e.hasMoreElements(); ) {
                String name = (String) e.nextElement();
                this.users.put(name, new ProgressPasswordUser(name, (String) users.get(name)));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = SessionConfig.PORT;
        Hashtable users = null;
        int httpPort = -1;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-port"))
                port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("-http"))
                httpPort = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("-users"))
                users = readUsers(args[i + 1]);
            else
                throw new IllegalArgumentException("usage: [-port n] [-users file] [-http n]");
        }
        Broker broker = new Broker(port, users, httpPort);
        broker.start();
        System.out.println("Broker stand-in on tcp port " + broker.getPort()
                           + (httpPort >= 0 ? ", http port " + httpPort : "")
                           + (users != null ? ", " + users.size() + " users" : ", no login check"));
    }

    static Hashtable readUsers(String file) throws IOException {
        Hashtable users = new Hashtable();
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (eq > 0)
                    users.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } finally {
            in.close();
        }
        return users;
    }

    public void start() throws IOException {
        if (port == 0) {
            ServerSocket free = new ServerSocket(0);
            port = free.getLocalPort();
            free.close();
        }
        tcpServer = ProgressSocketFactory.getFactory(ProgressSocketFactory.TCP)
                        .createProgressServerSocket(null, port, 50, null);
        accept(tcpServer);
        if (httpPort >= 0) {
            httpServer = ProgressSocketFactory.getFactory(ProgressSocketFactory.HTTP)
                             .createProgressServerSocket(null, httpPort, 50, null);
            accept(httpServer);
        }
    }

    public void stop() throws IOException {
        tcpServer.close();
        if (httpServer != null)
            httpServer.close();
        Vector all;
        synchronized (this) {
            all = (Vector) clients.clone();
        }
        for (int i = 0; i < all.size(); i++)
            ((Client) all.elementAt(i)).stop();
        // the ports are free again once the accepting threads have left accept
        for (int i = 0; i < acceptors.size(); i++) {
            try {
                ((Thread) acceptors.elementAt(i)).join();
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public int getPort() {
        return port;
    }

    private void accept(final ProgressServerSocket server) {
        Thread acceptor = new Thread("Broker accept " + port) {
            public void run() {
                try {
                    while (true) {
                        ProgressSocket socket = server.accept();
                        try {
                            Client c = new Client(Broker.this, socket, nextId());
                            Thread client = new Thread(c, "Broker client " + c.id);
                            client.setDaemon(true);
                            client.start();
                        } catch (Exception e) {
                            socket.close();
                        }
                    }
                } catch (IOException e) {
                    // the server socket was closed by stop
                }
            }
        };
        acceptor.start();
        acceptors.addElement(acceptor);
    }

    private synchronized int nextId() {
        return ++lastId;
    }

    boolean hasUsers() {
        return users != null;
    }

    public ProgressPasswordUser getUser(String name) {
        return (ProgressPasswordUser) users.get(name);
    }

    //--------------------------------------------------------------------
    // connections

    /**
     * A client has logged in: it takes over the durable subscriptions of its user and
     * application id, and gets what they kept.
     */
    synchronized void add(Client c) {
        clients.addElement(c);
        for (int i = 0; i < subs.size(); i++) {
            Sub s = (Sub) subs.elementAt(i);
            if (key(c).equals(s.durableKey))
                attach(s, c);
        }
    }

    /**
     * A client is gone: its subscriptions end (durable ones stay, without owner), what it had not
     * acked goes back to be delivered again, and its temporary queues and transactions end.
     */
    synchronized void remove(Client c) {
        if (!clients.removeElement(c))
            return;
        for (int i = subs.size() - 1; i >= 0; i--) {
            Sub s = (Sub) subs.elementAt(i);
            if (s.owner == c && s.durableKey == null)
                subs.removeElementAt(i);
            else if (s.owner == c)
                s.owner = null;
        }
        release(c, null);
        for (Enumeration e = ((Hashtable) queues.clone()).keys(); e.hasMoreElements(); ) {
            Object name = e.nextElement();
            if (((Queue) queues.get(name)).tempOwner == c)
                queues.remove(name);
        }
        for (Enumeration e = ((Hashtable) txns.clone()).keys(); e.hasMoreElements(); ) {
            Object tid = e.nextElement();
            if (((Txn) txns.get(tid)).owner == c)
                txns.remove(tid);
        }
        for (Enumeration e = queues.keys(); e.hasMoreElements(); )
            dispatch((String) e.nextElement());
    }

    private static String key(Client c) {
        return c.uid + "/" + c.appId;
    }

    //--------------------------------------------------------------------
    // frames

    /**
     * Handles one frame of a client.
     *
     * @return false when the client disconnected
     */
    synchronized boolean handle(Client c, Mgram m) throws IOException {
        switch (m.getType()) {
            case Mgram.NORMAL_TYPE:
            case Mgram.QUEUE_NORMAL_TYPE:
            case Mgram.QUEUE_GET_TYPE:
                String subject = m.getSubject();
                if (m.m_isReply)
                    reply(plain(m));
                else if (subject.startsWith(SessionConfig.ADMIN_PREFIX + "."))
                    admin(c, m, subject.substring(subject.lastIndexOf('.') + 1));
                else if (m.getType() == Mgram.QUEUE_GET_TYPE)
                    queueGet(c, queueName(subject),
                             Envelope.unserialize(m, null, null).getMessage());
                else if (m.m_txn_loc != 0)
                    work(m, plain(m));
                else
                    apply(plain(m));
                if (m.m_guar_loc != 0)
                    c.write(Mgram.buildAck(m.m_guarTracking, (short) 0, m.getChannel()));
                return true;

            case Mgram.ACK_TYPE:
            case Mgram.QUEUE_ACK_TYPE:
                long tracking = ArrayUtil.read6ByteLong(m.m_data, m.m_payload_loc);
                if (m.m_txn_loc != 0)
                    work(m, new Long(tracking));
                else
                    settle(tracking);
                if (m.m_guar_loc != 0)
                    c.write(Mgram.buildAck(m.m_guarTracking, (short) 0, m.getChannel()));
                return true;

            case Mgram.PING_TYPE:
                if (m.m_isRequest)
                    c.write(Mgram.buildPingReply(m));
                return true;

            case Mgram.DISCONNECT_TYPE:
                // removed before it is answered, so what the client opens next finds it gone
                remove(c);
                c.write(Mgram.buildDisconnectReply(m.getChannel(), false));
                return false;

            default:
                // flow control and resume echoes change nothing here
                return true;
        }
    }

    /**
     * Keeps the work of a frame that carries a transaction id until the transaction ends.
     */
    private void work(Mgram m, Object work) {
        Txn txn = (Txn) txns.get(new Integer(ArrayUtil.readInt(m.m_data, m.m_txn_loc)));
        if (txn != null)
            txn.work.addElement(work);
    }

    /**
     * The frame as the broker keeps and forwards it: without the sender's tracking number and
     * transaction id.
     */
    private static Mgram plain(Mgram m) {
        if (m.m_txn_loc != 0)
            m = m.nonTxCopy(null);
        if (m.m_guar_loc != 0)
            m = m.reliableCopy(null);
        return m;
    }

    private static String queueName(String subject) {
        return subject.substring("$Q.".length());
    }

    /**
     * Publishes a topic message or puts a queue message on its queue.
     */
    private void apply(Mgram m) throws IOException {
        if (m.getType() == Mgram.QUEUE_NORMAL_TYPE) {
            String name = queueName(m.getSubject());
            Vector messages = queue(name).messages;
            messages.addElement(new Held(m, messages));
            dispatch(name);
        } else
            publish(m);
    }

    /**
     * Sends a topic message (or request) once to each client with a matching subscription, and
     * keeps it for each matching durable subscription.
     */
    private void publish(Mgram m) throws IOException {
        String subject = m.getSubject();
        Vector reached = new Vector();
        for (int i = 0; i < subs.size(); i++) {
            Sub s = (Sub) subs.elementAt(i);
            if (!matches(s.subject, subject))
                continue;
            if (s.durableKey != null) {
                Held held = new Held(m, s.stored);
                s.stored.addElement(held);
                if (s.owner != null)
                    deliver(s.owner, held);
            } else if (!reached.contains(s.owner)) {
                reached.addElement(s.owner);
                s.owner.write(m.m_data);
            }
        }
    }

    /**
     * A reply goes to the connection its address names.
     */
    private void reply(Mgram m) {
        int to = Client.replyKey(m);
        for (int i = 0; i < clients.size(); i++)
            if (((Client) clients.elementAt(i)).id == to)
                ((Client) clients.elementAt(i)).write(m.m_data);
    }

    /**
     * Sends a kept message with a new tracking number; it stays locked to the client until acked.
     * The ack may come over another connection of the client, so tracking numbers are unique in
     * the broker.
     */
    private void deliver(Client c, Held held) {
        long tracking = ++lastTracking;
        held.lockedBy = c;
        pending.put(new Long(tracking), held);
        c.write(held.frame.guaranteedCopy(tracking, held.delivered, null).m_data);
        held.delivered = true;
    }

    /**
     * A guaranteed delivery was acked: the message is done with.
     */
    private void settle(long tracking) {
        Held held = (Held) pending.remove(new Long(tracking));
        if (held != null)
            held.owner.removeElement(held);
    }

    /**
     * The messages a client has not acked (of one list, or all) are free to be delivered again.
     */
    private void release(Client c, Vector owner) {
        for (Enumeration e = ((Hashtable) pending.clone()).keys(); e.hasMoreElements(); ) {
            Object tracking = e.nextElement();
            Held held = (Held) pending.get(tracking);
            if (held.lockedBy == c && (owner == null || held.owner == owner)) {
                held.lockedBy = null;
                pending.remove(tracking);
            }
        }
    }

    /**
     * Subjects are levels separated by '.'; '*' matches one level, '#' one or more.
     */
    static boolean matches(String pattern, String subject) {
        return matches(pattern.split("\\.", -1), 0, subject.split("\\.", -1), 0);
    }

    private static boolean matches(String[] p, int i, String[] s, int j) {
        if (i == p.length)
            return j == s.length;
        if (p[i].equals("#")) {
            for (int k = j + 1; k <= s.length; k++)
                if (matches(p, i + 1, s, k))
                    return true;
            return false;
        }
        return j < s.length && (p[i].equals("*") || p[i].equals(s[j]))
               && matches(p, i + 1, s, j + 1);
    }

    /**
     * @return why a subscription expression is refused, or null
     */
    private static String badSubject(String subject) {
        String[] levels = subject.split("\\.", -1);
        for (int i = 0; i < levels.length; i++) {
            boolean wild = levels[i].indexOf('*') != -1 || levels[i].indexOf('#') != -1;
            if (wild && levels[i].length() > 1)
                return "a wildcard must be a whole level: " + subject;
            if (levels[i].equals("#") && i != 0 && i != levels.length - 1)
                return "# may only be the first or last level: " + subject;
        }
        if (subject.indexOf('#') != subject.lastIndexOf('#'))
            return "# may appear only once: " + subject;
        return null;
    }

    //--------------------------------------------------------------------
    // subscriptions

    private void subscribe(Client c, String subject, boolean durable) throws IOException {
        if (durable) {
            for (int i = 0; i < subs.size(); i++) {
                Sub s = (Sub) subs.elementAt(i);
                if (key(c).equals(s.durableKey) && s.subject.equals(subject)) {
                    attach(s, c);
                    return;
                }
            }
        }
        subs.addElement(new Sub(subject, c, durable ? key(c) : null));
    }

    private void attach(Sub s, Client c) {
        s.owner = c;
        for (int i = 0; i < s.stored.size(); i++) {
            Held held = (Held) s.stored.elementAt(i);
            if (held.lockedBy == null)
                deliver(c, held);
        }
    }

    /**
     * The subscriptions a client sees as its own: those it made and the durable ones of its user
     * and application id.
     */
    private boolean owns(Client c, Sub s) {
        return s.durableKey == null ? s.owner == c : s.durableKey.equals(key(c));
    }

    //--------------------------------------------------------------------
    // queues

    private Queue queue(String name) {
        Queue q = (Queue) queues.get(name);
        if (q == null)
            queues.put(name, q = new Queue());
        return q;
    }

    /**
     * Hands the queue's free messages, first in first out, to receivers with credit whose
     * selector takes them.
     */
    private void dispatch(String name) {
        Queue q = queue(name);
        for (int i = 0; i < q.messages.size(); i++) {
            Held held = (Held) q.messages.elementAt(i);
            for (int k = 0; k < clients.size() && held.lockedBy == null; k++) {
                Client c = (Client) clients.elementAt(k);
                Receiver r = (Receiver) c.receivers.get(name);
                if (r != null && r.credit > 0 && selects(r.selector, held)) {
                    r.credit--;
                    deliver(c, held);
                }
            }
        }
    }

    /**
     * A receiver's credit (kind 1: prefetch, kind 2: receiveNoWait, told whether the queue has a
     * message for it, which then comes on top of the credit) or a browser's request for the next
     * copies (kind 3).
     */
    private void queueGet(Client c, String name, Message body) throws IOException {
        short kind = body.readShort();
        int count = body.readInt();
        Queue q = queue(name);
        if (kind == 3) {
            Browser b = (Browser) c.browsers.get(name);
            if (b == null)
                return;
            while (count > 0 && b.next < b.snapshot.length) {
                Held held = (Held) b.snapshot[b.next++];
                if (q.messages.contains(held) && selects(b.selector, held)) {
                    c.write(held.frame.m_data);
                    count--;
                }
            }
            if (b.next == b.snapshot.length)
                notice(c, "endOfBrowse");
            return;
        }
        Receiver r = (Receiver) c.receivers.get(name);
        if (r == null)
            return;
        r.credit += count;
        if (kind == 2) {
            boolean any = false;
            for (int i = 0; i < q.messages.size() && !any; i++) {
                Held held = (Held) q.messages.elementAt(i);
                any = held.lockedBy == null && selects(r.selector, held);
            }
            notice(c, any ? "queueNotEmpty" : "queueEmpty");
            // the client counts the message queueNotEmpty announces on top of the credit it asked
            if (any)
                r.credit++;
        }
        dispatch(name);
    }

    private void notice(Client c, String what) throws IOException {
        Message notice = new Message(QueueUtil.getQueueClientPrefix(c.uid, c.appId) + "." + what);
        c.write(c.frame(new Envelope(notice)));
    }

    // SELECTOR: the one place where queue selectors are read and applied, with the client's own
    // parser on a JMS view of the message's headers and properties.
    private static Object parseSelector(String selector) throws ParseException {
        if (selector.length() == 0)
            return null;
        try {
            return new Selector(new StringReader(selector)).MessageSelector();
        } catch (TokenMgrError e) {
            throw new ParseException(e.getMessage());
        }
    }

    private static boolean selects(Object selector, Held held) {
        if (selector == null)
            return true;
        try {
            if (held.view == null)
                held.view = view(held.frame);
            return ((MessageSelector) selector).match(held.view);
        } catch (Exception e) {
            return false;
        }
    }

    /** The message as a selector sees it: its properties and the headers a selector may name. */
    private static progress.message.jclient.Message view(Mgram frame) throws Exception {
        Envelope e = Envelope.unserialize(frame, null, null);
        progress.message.jclient.Message view = new progress.message.jclient.Message((short) 0);
        Hashtable properties = e.getProperties();
        for (Enumeration names = properties == null ? null : properties.keys();
             names != null && names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            view.setObjectProperty(name, properties.get(name));
        }
        view.setJMSPriority(e.getLabel().getPriority());
        view.setJMSDeliveryMode(e.getLabel().isPersistent() ? DeliveryMode.PERSISTENT
                                : DeliveryMode.NON_PERSISTENT);
        view.setJMSMessageID("ID:" + e.getMessageID());
        view.setJMSTimestamp(e.getTimestamp());
        view.setJMSCorrelationID(e.getCorrelationID());
        view.setJMSType(e.getType());
        return view;
    }

    //--------------------------------------------------------------------
    // admin requests: $ISYS.admin.<uid>.<appId>.<op>

    private void admin(Client c, Mgram m, String op) throws IOException {
        Envelope request = Envelope.unserialize(m, null, null);
        Message in = request.getMessage();
        Message out = new Message();

        if (op.equals("getConnectionID")) {
            out.writeLong(c.id);
            out.writeLong(++lastSequence);
        } else if (op.equals("subscribe")) {
            String subject = in.readUTF();
            boolean durable = Label.unserialize(in).isPersistent();
            String bad = badSubject(subject);
            out.writeBoolean(bad == null);
            if (bad == null)
                subscribe(c, subject, durable);
            else
                out.writeUTF(bad);
        } else if (op.equals("unsubscribe")) {
            in.readInt();
            String subject = in.readUTF();
            for (int i = subs.size() - 1; i >= 0; i--) {
                Sub s = (Sub) subs.elementAt(i);
                if (owns(c, s) && s.subject.equals(subject))
                    subs.removeElementAt(i);
            }
            out.writeBoolean(true);
        } else if (op.equals("getSubscriptions")) {
            String expression = in.readUTF();
            Vector found = new Vector();
            for (int i = 0; i < subs.size(); i++) {
                Sub s = (Sub) subs.elementAt(i);
                if (owns(c, s) && matches(expression, s.subject))
                    found.addElement(s);
            }
            out.writeInt(found.size());
            for (int i = 0; i < found.size(); i++) {
                Sub s = (Sub) found.elementAt(i);
                Label label = new Label();
                label.setPersistent(s.durableKey != null);
                out.writeUTF(s.subject);
                label.serialize(out);
            }
        } else if (op.equals("beginTransaction"))
            out.writeInt(begin(c));
        else if (op.equals("commitTransaction") || op.equals("abortTransaction")) {
            Txn txn = (Txn) txns.remove(new Integer(in.readInt()));
            boolean again = in.readBoolean();
            if (txn == null)
                out.writeShort(SessionConfig.TXN_NOT_FOUND);
            else {
                for (int i = 0; op.startsWith("commit") && i < txn.work.size(); i++) {
                    Object work = txn.work.elementAt(i);
                    if (work instanceof Long)
                        settle(((Long) work).longValue());
                    else
                        apply((Mgram) work);
                }
                out.writeShort(SessionConfig.TXN_SUCCESS);
                if (again)
                    out.writeInt(begin(c));
            }
        } else if (op.equals("openSender")) {
            queue(in.readUTF());
            out.writeBoolean(true);
        } else if (op.equals("openReceiver") || op.equals("openBrowser")) {
            String name = in.readUTF();
            Object selector = null;
            String refused = null;
            try {
                selector = parseSelector(in.readUTF());
            } catch (Exception e) {
                refused = String.valueOf(e.getMessage());
            }
            out.writeBoolean(refused == null);
            if (refused != null) {
                out.writeUTF(refused);
                out.writeInt(1);
            } else if (op.equals("openReceiver"))
                c.receivers.put(name, new Receiver(selector));
            else
                c.browsers.put(name, new Browser(selector, queue(name).messages.toArray()));
        } else if (op.equals("closeReceiver")) {
            String name = in.readUTF();
            c.receivers.remove(name);
            release(c, queue(name).messages);
            dispatch(name);
            out.writeBoolean(true);
        } else if (op.equals("closeBrowser")) {
            c.browsers.remove(in.readUTF());
            out.writeBoolean(true);
        } else if (op.equals("setTempQueue")) {
            queue(in.readUTF()).tempOwner = c;
            out.writeBoolean(true);
        } else if (op.equals("delTempQueue")) {
            queues.remove(in.readUTF());
            out.writeBoolean(true);
        }

        if (request.isRequest()) {
            Envelope reply = new Envelope(out);
            reply.setReply(request);
            c.write(c.frame(reply));
        }
    }

    private int begin(Client c) {
        txns.put(new Integer(++lastTid), new Txn(c));
        return lastTid;
    }
}
