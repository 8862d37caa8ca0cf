package progress.message.zclient;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import progress.message.client.Credentials;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUnusableConnection;
import progress.message.net.ProgressSocketFactory;
import progress.message.util.ArrayUtil;

/**
 * A connection of this client to a broker: it opens the socket, runs the hello and the
 * handshake, owns the sender and receive threads, the subject space with its handlers, and the
 * tables that match the broker's ACKs and replies to what waits for them.
 * <p>
 * Parts of the conversation that the frame classes leave open, done this way here and by the
 * broker stand-in (stubs/broker):
 * <ul>
 * <li>Every connection, a child one (session, queue receiver, browser, durable subscriber) too,
 * has its own socket and runs the hello and handshake on channel 0, using the parent's broker URL
 * and, when it has none of its own, the parent's credentials.
 * <li>The client always asks for authentication. A broker without a user list answers
 * SEC_DISABLED, one with a user list runs the challenge/response on the password. A broker that
 * refuses the login sends an ERROR frame with code ERROR_GENERAL_SECURITY_ERR (EInvalidUserId).
 * <li>ACK frames carry 0 or a negative Job code, which becomes the publication's status.
 * <li>A subscribe request is answered with <code>boolean ok</code> (+ <code>UTF reason</code>
 * when refused). getSubscriptions sends the admin request <code>getSubscriptions</code>
 * (<code>UTF expression</code>), answered with <code>int n</code> and n times
 * <code>UTF subject, Label</code>: the subscriptions made on this connection and the durable ones
 * of its user and application id, whose subject matches the expression.
 * <li>start/stopDelivery send nothing: a connection starts stopped, and while stopped the
 * messages it receives, replies apart, are held here until delivery starts.
 * <li>The reply address the broker gives in SUCCESS has REPLY_SCODE as third code and the
 * connection's id as fourth; the broker routes a reply (RRS 3) by that id. Here replies go
 * straight to the SystemMessageHandler, which matches them by tracking number.
 * <li>Acks of received messages are sent at once, not collated. The broker numbers its
 * guaranteed deliveries uniquely over all connections, as a message may be acked over another
 * connection of the same client (a JMS session acks what its queue receiver got).
 * <li>When the broker drops, the handlers get the local message
 * <code>$SYS.client.brokerConnectionDropped</code>.
 * </ul>
 */
public class Connection extends BaseConnection
{
    private String appId;
    private Credentials credentials;
    private MessageHandler defaultHandler;
    private String brokerURL;
    private ClientSecurityContext securityContext;
    private ClientListener listener;

    private SubjectSpace subjectSpace = new DefaultSubjectSpace();
    private DeliveryQueue deliveryQueue;
    private SubjectTree subjectTree = new SubjectTree();
    private SystemMessageHandler systemHandler;
    private QopCache qopCache = new QopCache();
    private Session internalSession;

    private Vector handlers = new Vector();
    /** Publications and pings waiting for their ACK, by tracking number. */
    private Hashtable publications = new Hashtable();
    /** Requests and solicitations waiting for replies, by reply tracking number. */
    private Hashtable requests = new Hashtable();
    private Hashtable subscriptions = new Hashtable();
    private Object subscriptionLock = new Object();
    private long tracking;

    private boolean connected;
    private boolean closed;
    private boolean disconnectReplied;
    /** Messages received while delivery is stopped; also the lock of the delivery state. */
    private Vector held = new Vector();
    private boolean deliveryStarted;
    private boolean flowControlDisabled;
    private long pingInterval;

    /**
     * @param appId the application id asked for
     * @param credentials the user and password, null to use the parent's in connect(Connection)
     * @param handler the handler of the messages no binding takes
     */
    public Connection(String appId, Credentials credentials, MessageHandler handler)
        throws EParameterIsNull, EDefaultHandlerNotSet
    {
        if (appId == null)
            throw new EParameterIsNull("appId");
        if (handler == null)
            throw new EDefaultHandlerNotSet();
        this.appId = appId;
        this.credentials = credentials;
        defaultHandler = handler;
        deliveryQueue = new DeliveryQueue(this, subjectSpace);
        deliveryQueue.defaultHandler(handler);
    }

    //--------------------------------------------------------------------
    // connecting and disconnecting

    public void connect(String brokerURL, boolean loadBalancing) throws EGeneralException
    {
        connect(new String[] {brokerURL}, loadBalancing, false, null, null);
    }

    /**
     * Connects to the first broker of the list that can be reached.
     *
     * @param randomize start with a broker picked at random, weighted by randomFactors if given
     * @throws EBrokerRedirected when the broker sends the client to another one
     */
    public void connect(String[] brokerURLs, boolean loadBalancing, boolean randomize,
                        int[] randomFactors, ClientData clientData) throws EGeneralException
    {
        // Copied so that the swap below never reorders the caller's array.
        String[] order = (String[]) brokerURLs.clone();
        if (randomize && order.length > 1)
        {
            // Weighted pick of the first broker. A missing or short randomFactors counts each
            // broker as 1. With weights {3,1,1} the total is 5, and r = 3 walks past broker 0 (r
            // becomes 0) and stops on broker 1. Only the picked broker and broker 0 swap places;
            // the rest keep their order.
            int[] weights = new int[order.length];
            int total = 0;
            for (int i = 0; i < order.length; i++)
                total += weights[i] = randomFactors != null && i < randomFactors.length
                                      ? randomFactors[i] : 1;
            // nextInt needs a positive bound. With all weights 0 it gets 1, r is 0, and the walk
            // ends on the last broker.
            int r = new Random().nextInt(Math.max(total, 1));
            int pick = 0;
            // Stopping at the last index keeps pick in range when r is not used up.
            while (pick < order.length - 1 && r >= weights[pick])
                r -= weights[pick++];
            String first = order[pick];
            order[pick] = order[0];
            order[0] = first;
        }
        // Only an unknown host or a network failure moves on to the next broker. Any other
        // EGeneralException, such as EBrokerRedirected or EInvalidUserId, ends the loop at once.
        // The failure thrown is the one from the last broker tried.
        EGeneralException failure = null;
        for (int i = 0; i < order.length; i++)
        {
            try
            {
                open(order[i]);
                handshake(loadBalancing, clientData);
                return;
            }
            catch (EUnknownBrokerHost e)
            {
                failure = e;
            }
            catch (ENetworkFailure e)
            {
                failure = e;
            }
        }
        throw failure;
    }

    /**
     * Connects a child connection to the parent's broker; a closed parent can't have one.
     */
    public void connect(Connection parent) throws EGeneralException
    {
        if (parent.isClosed())
            throw new EUnusableConnection();
        // This must happen before connecting, because open() falls back to its own default
        // credentials when the field is still null.
        if (credentials == null)
            credentials = parent.getCredentials();
        connect(parent.getBrokerURL(), false);
    }

    /**
     * Connects a child connection on behalf of the client with the given id. The handshake has no
     * field for that id; the broker knows a durable subscriber by user and application id.
     */
    public void connect(Connection parent, long clientId) throws EGeneralException
    {
        connect(parent);
    }

    private void open(String url) throws EGeneralException
    {
        String protocol = "tcp";
        String host = url;
        int port = SessionConfig.PORT;
        int mark = host.indexOf("://");
        if (mark != -1)
        {
            protocol = host.substring(0, mark);
            host = host.substring(mark + 3);
        }
        if ((mark = host.indexOf('/')) != -1)
            host = host.substring(0, mark);
        if ((mark = host.lastIndexOf(':')) != -1)
        {
            port = Integer.parseInt(host.substring(mark + 1));
            host = host.substring(0, mark);
        }
        // From here on credentials is not null, and getCredentials returns what was used.
        if (credentials == null)
            credentials = new Credentials("", "");
        try
        {
            socket = ProgressSocketFactory.getFactory(ProgressSocketFactory.getType(protocol))
                         .createProgressSocket(credentials, host, port);
            socket.startProgressHandshake();
        }
        catch (UnknownHostException e)
        {
            throw new EUnknownBrokerHost(e.getMessage());
        }
        catch (IOException e)
        {
            throw new ENetworkFailure(151, SessionConfig.CONNECT_EXCEPTION + ": " + e);
        }
        // Set only once a socket is open, so it names the broker reached. Child connections
        // connect to this URL.
        brokerURL = url;
    }

    /**
     * Runs the hello and the handshake on the open socket, then starts the threads.
     */
    private void handshake(boolean loadBalancing, ClientData clientData) throws EGeneralException
    {
        try
        {
            // The sender runs before the hello, because the hello and every handshake frame go out
            // through it.
            sender = new ClientSender(this);
            sender.setDaemon(true);
            sender.start();
            // The receive thread is not started yet. Until the handshake ends, frames are read
            // here with readMgram, and a running receive thread would take them first.
            listener = new ClientListener(this);
            ConnectHandshaker handshaker = new ConnectHandshaker(this);

            String data = clientData == null ? null : clientData.toString();
            sender.send(ConnectHandshaker.buildClientHello(loadBalancing, data));
            Mgram m = listener.readMgram();
            // A redirect is checked before the hello, since either may be the broker's first
            // answer.
            if (ConnectHandshaker.isBrokerRedirectedMgram(m))
                throw new EBrokerRedirected(handshaker.decodeBrokerRedirectedMgram(m));
            if (!ConnectHandshaker.isBrokerHello(m))
                throw new ENetworkFailure(151, SessionConfig.CONNECT_REJECTED);

            handshaker.connectClient(true, false);
            // Every frame before SUCCESS is an ERROR, which ends the login, or a step of the
            // challenge/response for the handshaker.
            while (!ConnectHandshaker.isConnectSuccessMgram(m = listener.readMgram()))
            {
                if (m.getType() == Mgram.ERROR_TYPE)
                {
                    if (m.getErrCode() == Job.ERROR_GENERAL_SECURITY_ERR)
                        throw new EInvalidUserId();
                    throw new ENetworkFailure(151, SessionConfig.CONNECT_REJECTED);
                }
                handshaker.handleConnectMgram(m);
            }
            securityContext = handshaker.decodeSuccessMgram(m).getSecurityContext();
            systemHandler = new SystemMessageHandler();
        }
        catch (EGeneralException e)
        {
            shutdown();
            throw e;
        }
        catch (Exception e)
        {
            shutdown();
            throw new ENetworkFailure(151, SessionConfig.CONNECT_EXCEPTION + ": " + e);
        }

        synchronized (this)
        {
            connected = true;
        }
        internalSession = new Session(this);
        // The receive thread starts only after connected is true and the default session exists,
        // so the frames it handles find both.
        listener.start();
        addMessageHandler(defaultHandler);
        // Covers an interval set before connecting. setPingInterval handles a later one itself.
        if (pingInterval > 0)
            ((ClientSender) sender).scheduleFlowTimeout(pingInterval);
    }

    /**
     * Asks the broker to close this connection, waits (up to SessionConfig.DISCONNECT_TIMEOUT)
     * for its answer, which comes after everything sent before it, or for the connection to drop,
     * then cleans up. The answer is awaited whatever <code>wait</code> says: the clean-up stops the
     * sender, which would drop what it has not written yet (the acks of messages just received,
     * the request itself).
     *
     * @param wait not used
     */
    public void disconnect(boolean wait) throws EGeneralException
    {
        if (isConnected())
        {
            sender.send(Mgram.buildDisconnectRequest(getChannel(), false));
            synchronized (this)
            {
                long end = System.currentTimeMillis()
                           + SessionConfig.DISCONNECT_TIMEOUT * 1000L;
                long now;
                try
                {
                    // Loops for spurious wakeups. now < end keeps the wait argument positive,
                    // since wait(0) would block with no timeout. connected turns false on a
                    // disconnect reply, a drop or cleanUp.
                    while (!disconnectReplied && connected
                           && (now = System.currentTimeMillis()) < end)
                        wait(end - now);
                }
                catch (InterruptedException e)
                {
                    throw new EInterrupted();
                }
            }
        }
        // Runs whether or not the broker answered, and also when not connected.
        cleanUp();
    }

    /**
     * Closes the connection without a word to the broker and releases all it holds. Its handlers
     * are detached last: a handler's dispatch thread that calls this stops there.
     */
    public void cleanUp()
    {
        MessageHandler[] attached;
        synchronized (this)
        {
            // Makes clean-up run once. Later calls return at once.
            if (closed)
                return;
            closed = true;
            // Together with notifyAll, this wakes a disconnect() still waiting for the broker's
            // answer.
            connected = false;
            notifyAll();
            // Copied under the lock and detached outside it, after everything else, as the class
            // comment requires.
            attached = new MessageHandler[handlers.size()];
            handlers.copyInto(attached);
            handlers.removeAllElements();
        }
        shutdown();
        // Every publication, ping and request still waiting ends with ERROR_CONNECTION_DROPPED.
        failPending(Job.ERROR_CONNECTION_DROPPED);
        for (int i = 0; i < attached.length; i++)
            attached[i].detachConnection();
    }

    /**
     * Stops the sender thread and closes the socket, which ends the receive thread.
     */
    private void shutdown()
    {
        if (sender != null)
            ((ClientSender) sender).kill(false, getChannel());
        close();
    }

    /**
     * Closes the socket.
     */
    void close()
    {
        try
        {
            if (socket != null)
                socket.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * The connection to the broker is lost: everything waiting on it fails, and the handlers are
     * told with the local message $SYS.client.brokerConnectionDropped.
     */
    void notifyDropped(int reason, int info)
    {
        synchronized (this)
        {
            // Only the first drop is reported. After a disconnect reply or cleanUp, connected is
            // already false and nothing happens.
            if (!connected)
                return;
            connected = false;
            notifyAll();
        }
        shutdown();
        failPending(reason);
        String subject = SessionConfig.getClientPrefix() + prAccessor.getString("STR023");
        deliveryQueue.dispatchLocalEnv(new Envelope(new Message(subject)));
    }

    private void failPending(int status)
    {
        // The jobs are gathered under each table's lock, and their statuses are set after both
        // locks are released.
        Vector waiting = new Vector();
        synchronized (publications)
        {
            for (Enumeration e = publications.elements(); e.hasMoreElements(); )
                waiting.addElement(e.nextElement());
            publications.clear();
        }
        synchronized (requests)
        {
            for (Enumeration e = requests.elements(); e.hasMoreElements(); )
                waiting.addElement(e.nextElement());
            requests.clear();
        }
        for (int i = 0; i < waiting.size(); i++)
            ((Job) waiting.elementAt(i)).setStatus(status);
    }

    public synchronized boolean isConnected()
    {
        return connected;
    }

    public synchronized boolean isClosed()
    {
        return closed;
    }

    private void checkConnected() throws ENotConnected
    {
        if (!isConnected())
            throw new ENotConnected();
    }

    //--------------------------------------------------------------------
    // frames from the broker, handled on the receive thread

    void handleMgram(Mgram m) throws Exception
    {
        ClientSender clientSender = (ClientSender) sender;
        // any frame shows the broker is alive, which the ping thread checks
        clientSender.markSuspended();
        switch (m.getType())
        {
            case Mgram.NORMAL_TYPE:
            case Mgram.QUEUE_NORMAL_TYPE:
            case Mgram.QUEUE_GET_TYPE:
                Envelope envelope = Envelope.unserialize(m, false, this, null);
                // Replies skip the held list, so they arrive even while delivery is stopped.
                if (envelope.isReply())
                    systemHandler.handleMessage(internalSession, envelope);
                else
                    synchronized (held)
                    {
                        if (deliveryStarted)
                            deliveryQueue.dispatchRemoteEnv(envelope);
                        else
                            held.addElement(envelope);
                    }
                break;

            case Mgram.ACK_TYPE:
                // The sender is told first, then the publication waiting for this tracking number
                // ends with the ACK's error code.
                clientSender.ack(m.getAckMsgTracking(), m);
                endPublication(m.getAckMsgTracking(), m.getAckErrCode());
                break;

            case Mgram.NACK_TYPE:
                // The NACK payload carries the tracking number in 6 bytes, the same 48 bits
                // nextTracking keeps.
                clientSender.nack(ArrayUtil.read6ByteLong(m.m_data, m.m_payload_loc), m);
                break;

            case Mgram.PING_TYPE:
                // A ping reply carries the ping's tracking number as a long and ends its
                // publication. A ping from the broker gets an answer.
                if (m.m_isReply)
                    endPublication(ArrayUtil.readLong(m.m_data, m.m_payload_loc), Job.SUCCESS);
                else
                    sender.send(Mgram.buildPingReply(m));
                break;

            case Mgram.FLOW_CONTROL_TYPE:
                clientSender.setMinSendPriority(m.m_data[m.m_payload_loc], getChannel());
                break;

            case Mgram.QUEUE_FLOW_CONTROL_TYPE:
                clientSender.toggleQueueSend(m.m_data[m.m_payload_loc], getChannel());
                break;

            case Mgram.BLOCK_TYPE:
                clientSender.onBlock(m);
                break;

            case Mgram.RESUME_TYPE:
                if (m.m_isRequest)
                    clientSender.onResumeBegin(m);
                else
                    clientSender.onResumeComplete(m);
                break;

            case Mgram.DISCONNECT_TYPE:
                if (m.m_isReply)
                {
                    // the broker closes the socket next, which is no drop
                    synchronized (this)
                    {
                        // With connected already false, the notifyDropped that follows the socket
                        // closing returns at once.
                        connected = false;
                        disconnectReplied = true;
                        notifyAll();
                    }
                }
                else
                    notifyDropped(Job.ERROR_CONNECTION_DROPPED, 0);
                break;

            // Unknown frame types are ignored.
            default:
                break;
        }
    }

    private void endPublication(long trackingNumber, int status)
    {
        // A tracking number with no entry, already failed or unregistered, is ignored.
        Publication publication = (Publication) publications.remove(new Long(trackingNumber));
        if (publication != null)
            publication.setStatus(status);
    }

    //--------------------------------------------------------------------
    // delivery

    /**
     * Starts handing received messages to the handlers, those held while stopped first.
     */
    public void startDelivery() throws EGeneralException
    {
        if (isClosed())
            throw new EUnusableConnection();
        synchronized (held)
        {
            // The flag is set before the flush. The receive thread waits on the same lock and
            // dispatches its next message after the held ones.
            deliveryStarted = true;
            try
            {
                for (int i = 0; i < held.size(); i++)
                    deliveryQueue.dispatchRemoteEnv((Envelope) held.elementAt(i));
            }
            catch (InterruptedException e)
            {
                throw new EInterrupted();
            }
            held.removeAllElements();
        }
    }

    /**
     * Holds the received messages until delivery starts again.
     */
    public void stopDelivery() throws EGeneralException
    {
        if (isClosed())
            throw new EUnusableConnection();
        synchronized (held)
        {
            deliveryStarted = false;
        }
    }

    public synchronized void addMessageHandler(MessageHandler handler) throws EGeneralException
    {
        if (handler == null)
            throw new EParameterIsNull("handler");
        if (closed)
            throw new EUnusableConnection();
        // Adding the same handler twice is a no-op.
        if (handlers.contains(handler))
            return;
        handler.attachConnection(this);
        handlers.addElement(handler);
    }

    public synchronized void removeMessageHandler(MessageHandler handler)
    {
        // Detaches only a handler that was attached here.
        if (handlers.removeElement(handler))
            handler.detachConnection();
    }

    void addSubjectBinding(String subject, HandlerBinding binding) throws EInvalidSubjectSyntax
    {
        subjectSpace.put(subject, binding);
    }

    void removeSubjectBinding(String subject, HandlerBinding binding)
    {
        subjectSpace.removeSubjectObject(subject, binding);
    }

    /**
     * Sessions need nothing from their connection here: replies and a dropped broker reach them
     * through the request table.
     */
    void addSession(Session session)
    {
    }

    public Session getDefaultSession()
    {
        return internalSession;
    }

    DeliveryQueue getOwner()
    {
        return deliveryQueue;
    }

    SubjectTree getSubjectTree()
    {
        return subjectTree;
    }

    ClientListener getClientListener()
    {
        return listener;
    }

    QopCache getQopCache()
    {
        return qopCache;
    }

    int getInternalQop(int[] matchVector, String subject)
    {
        return qopCache.getQop(subject);
    }

    //--------------------------------------------------------------------
    // sending, tracking, requests

    public void send(Envelope envelope) throws EGeneralException
    {
        checkConnected();
        ((ClientSender) sender).send(envelope, this);
    }

    public void sendWithTimeout(Envelope envelope, long millis) throws EGeneralException
    {
        checkConnected();
        ((ClientSender) sender).send(envelope, millis, this);
    }

    /**
     * @return the next tracking number, 48 bits as the wire carries them
     */
    synchronized long nextTracking()
    {
        // Wraps at 48 bits: after 0xFFFFFFFFFFFF comes 0. The first number is 1.
        tracking = (tracking + 1) & 0xFFFFFFFFFFFFL;
        return tracking;
    }

    void registerPublication(long trackingNumber, Publication publication)
    {
        publications.put(new Long(trackingNumber), publication);
    }

    void unregisterPublication(long trackingNumber)
    {
        publications.remove(new Long(trackingNumber));
    }

    /**
     * @return the tracking number the replies to the request will carry
     */
    int registerRequest(EnvelopeJob job)
    {
        // Requests are keyed by the low 32 bits only. Tracking 0x100000005 is stored as 5.
        // removeSolicitation casts the same way, so its key matches.
        int requestTracking = (int) nextTracking();
        requests.put(new Integer(requestTracking), job);
        return requestTracking;
    }

    Solicitation createSolicitation(Envelope request, MessageHandler handler)
    {
        Solicitation solicitation = new Solicitation(this, request, handler);
        solicitation.setTracking((int) nextTracking());
        requests.put(new Integer(solicitation.getTracking()), solicitation);
        return solicitation;
    }

    void removeSolicitation(long requestTracking)
    {
        requests.remove(new Integer((int) requestTracking));
    }

    /**
     * The request or solicitation a reply with this tracking number answers. A request is
     * answered once, so it leaves the table.
     */
    Job takeRequest(int requestTracking)
    {
        synchronized (requests)
        {
            Job job = (Job) requests.get(new Integer(requestTracking));
            // Solicitations stay in the table until removeSolicitation, so every reply to one
            // finds it.
            if (job instanceof EnvelopeJob)
                requests.remove(new Integer(requestTracking));
            return job;
        }
    }

    //--------------------------------------------------------------------
    // acknowledgements of received guaranteed messages

    void queueGuarAck(long trackingNumber)
    {
        sendGuarAck(trackingNumber, false, 0);
    }

    void sendGuarAck(long trackingNumber, boolean inTransaction, int transactionId)
    {
        // Before the first handshake there is no sender, and the ack is not sent.
        if (sender != null)
            sender.send(Mgram.buildAck(trackingNumber, (short) 0, false, 0L,
                                       inTransaction, transactionId, getChannel()));
    }

    void acknowledgeInTransaction(long trackingNumber, boolean inTransaction, int transactionId,
                                  long timeout) throws EGeneralException
    {
        checkConnected();
        sendGuarAck(trackingNumber, inTransaction, transactionId);
    }

    /**
     * A synchronous (Session.SYNC) ack is itself guaranteed and waits for the broker's ACK of it,
     * so that nothing the caller sends next over another connection (a queue receiver closing)
     * reaches the broker before it.
     */
    void acknowledgeQmsg(long trackingNumber, boolean inTransaction, int transactionId,
                         long timeout) throws EGeneralException
    {
        checkConnected();
        boolean sync = timeout == Session.SYNC;
        // Without SYNC the ack asks for no ACK, and its tracking number is 0.
        long ackTracking = sync ? nextTracking() : 0L;
        Publication confirmed = new Publication(this, null);
        if (sync)
            registerPublication(ackTracking, confirmed);
        sender.send(Mgram.buildQAck(trackingNumber, getClientId(), (short) 0, sync, ackTracking,
                                    inTransaction, transactionId, getChannel()));
        if (sync)
            confirmed.join();
    }

    //--------------------------------------------------------------------
    // subscriptions

    Object getSubscriptionLock()
    {
        return subscriptionLock;
    }

    Subscription createSubscription(String subjectExpression)
    {
        Subscription subscription = new Subscription(this, subjectExpression);
        subscriptions.put(subjectExpression, subscription);
        return subscription;
    }

    void removeSubscription(String subjectExpression)
    {
        subscriptions.remove(subjectExpression);
    }

    /**
     * Asks the broker for the subscriptions made on this connection and the durable ones of its
     * user and application id, whose subject matches the expression.
     */
    public Subscription[] getSubscriptions(String subjectExpression) throws EGeneralException
    {
        try
        {
            Message request = new Message(getAdminPrefix() + ".getSubscriptions");
            request.writeUTF(subjectExpression);
            Message reply = internalSession.request(request);
            // Reply layout: int n, then n times UTF subject and Label.
            Subscription[] found = new Subscription[reply.readInt()];
            for (int i = 0; i < found.length; i++)
            {
                String subject = reply.readUTF();
                Label label = Label.unserialize(reply);
                // Lookup and creation are one step under the table's lock. A subscription made on
                // this connection is returned as the same object, and only new ones take the
                // broker's label and RUNNING.
                synchronized (subscriptions)
                {
                    found[i] = (Subscription) subscriptions.get(subject);
                    if (found[i] == null)
                    {
                        found[i] = createSubscription(subject);
                        found[i].label = label;
                        found[i].setStatus(Job.RUNNING);
                    }
                }
            }
            return found;
        }
        catch (EGeneralException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            throw new ENetworkFailure(151, e.toString());
        }
    }

    //--------------------------------------------------------------------
    // identity and settings

    public String getBrokerURL()
    {
        return brokerURL;
    }

    public Credentials getCredentials()
    {
        return credentials;
    }

    public ClientSecurityContext getSecurityContext()
    {
        return securityContext;
    }

    public int getChannel()
    {
        return 0;
    }

    /**
     * @return the application id, as the broker made it unique once connected
     */
    public String getApplicationId()
    {
        // Before connecting, this is the id asked for.
        return securityContext == null ? appId : securityContext.getAppid();
    }

    public String getEffectiveUid()
    {
        if (securityContext != null)
            return securityContext.getUid();
        // Before connecting this falls back to the credentials' name, or null when there are none.
        return credentials == null ? null : credentials.getName();
    }

    public long getClientId()
    {
        // 0 until connected.
        return securityContext == null ? 0 : securityContext.getClientId();
    }

    public String getAdminPrefix()
    {
        return SessionConfig.getAdminPrefix(getEffectiveUid(), getApplicationId());
    }

    /**
     * @return the address the replies to this client's requests go to
     */
    public byte[] getClientAddr()
    {
        // Call only once connected: securityContext is set by the handshake.
        return securityContext.getDirectedAddr();
    }

    public String getClientAddrSubject()
    {
        return securityContext.getDirectedAddrString();
    }

    /**
     * @param seconds how often the broker is pinged; a connection that does not answer in that
     *                time is dropped
     */
    public void setPingInterval(long seconds)
    {
        // Kept for the next handshake. It reschedules only when already connected.
        pingInterval = seconds;
        if (isConnected())
            ((ClientSender) sender).scheduleFlowTimeout(seconds);
    }

    /**
     * An applet's connection needs nothing more here than any other.
     */
    public void setApplet(java.applet.Applet applet)
    {
    }

    public void setFlowControlDisabled(boolean disabled)
    {
        flowControlDisabled = disabled;
    }

    public boolean isFlowControlDisabled()
    {
        return flowControlDisabled;
    }

    /**
     * The limit of incoming messages is kept by the delivery queue's own limiter.
     */
    void setQueueLimit(long limit)
    {
    }

    /**
     * Asks the broker to send nothing below this priority while the incoming queue is full.
     */
    void setMinDispatchPriority(int priority)
    {
        // Sent only while connected, otherwise dropped. The priority is narrowed to a byte.
        if (isConnected())
            sender.send(Mgram.buildFlowControlMgram((byte) priority, getChannel()));
    }

    public String toString()
    {
        return "Connection " + getApplicationId();
    }
}
