/*
 * Implements a JMS queue consumer that opens its own zclient connection for each receiver and
 * pulls messages from the broker on demand. The constructor sends an open request to an admin
 * subject, subscribes to the queue's "$Q." subject and binds a listener to it, then builds two
 * reusable get-request envelopes. receive calls, and registering a listener, publish a prefetch
 * request for prefetchCount messages whenever the local message queue plus outstandingCount is at
 * or below prefetchThreshold. receiveNoWait publishes the second request and waits on waitLock
 * while awaitingAck is set. The deliveryEnabled flag, switched by resumeDelivery and
 * pauseDelivery, gates every receive path, and static accessors expose the private state to the
 * companion handler classes.
 */
package progress.message.jclient;

import java.io.IOException;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageListener;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETransactionFailure;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Mgram;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subscription;

public class QueueReceiver extends MessageConsumer implements javax.jms.QueueReceiver {

javax.jms.Queue queue;

private IMessageHandler handler;

private MessageHandler messageHandler;

private Subscription subscription;

progress.message.zclient.Connection connection;

private QueueConnection queueConnection;

/**
 * Messages asked of the broker and not yet accounted for: each published request adds
 * prefetchCount, pauseDelivery resets it to 0, and otherwise it changes only through
 * setOutstandingCount.
 */
private int outstandingCount;

/**
 * Messages asked for by each get request; the value is written into both request envelopes, so
 * changing it needs prepareOpenEnvelopes to run again.
 */
private int prefetchCount = 3; 

/**
 * A new prefetch request is published only when queued plus outstanding messages are at or below
 * this value; it must not exceed prefetchCount.
 */
private int prefetchThreshold = 1; 

/**
 * After a receiveNoWait request completes, picks nextMessageIfAny (true) or the blocking
 * nextMessage (false); it is set only through setNonBlockingNext.
 */
private boolean nonBlockingNext = false;

/**
 * Monitor that receiveNoWait waits on while awaitingAck is true; other classes reach it through
 * getWaitLock.
 */
private Object waitLock = new Object(); 

private boolean awaitingAck = false; 

private progress.message.zclient.Message prefetchMessage;                   

private Envelope prefetchEnvelope;                                

private progress.message.zclient.Message requestMessage;

private Envelope requestEnvelope;

/**
 * One-element array used both as the delivery flag and as the monitor for it, so threads can lock
 * and wait on a fixed object while the flag inside flips.
 */
boolean[] deliveryEnabled = new boolean[1];

public QueueReceiver(QueueSession session, javax.jms.Queue queue) throws JMSException {
    this(session, queue, null);
}

/**
 * The selector is passed to the broker unchanged; a null selector is sent as an empty string.
 */
public QueueReceiver(QueueSession session, javax.jms.Queue queue, String selector) throws JMSException {
    super(session);
    queueConnection = (QueueConnection) session.connection;
    if (queue != null && DestinationUtil.isRoutedDestination(queue)) {
        throw new InvalidDestinationException(prAccessor.getString("QUEUERECEIVER_CANNOT_USE_REMOTE_QUEUE"));
    }
    try {
        this.queue = queue;                                                     // set dest
        // The session's close count is raised before any step that can fail.
        queueConnection.incrementSessionCloseCount();
        messageHandler = new QueueReceiverMessageHandler(this);
        messageHandler.setGuaranteed(true);
        connection = new progress.message.zclient.Connection("$QR$", null, messageHandler);
        queueConnection.addConnection(connection);
        connection.connect(queueConnection.clientConnection);
        connection.startDelivery();
        
        try {
            selectorString = selector;
            // An open request that fails throws a JMSException, which the outer catch clauses
            // (broker exception types only) would not handle, so this inner catch detaches and
            // disconnects the new connection itself before rethrowing.
            this.sendOpenRequest(selector);
            
        } catch (JMSException jmse) {
            
            queueConnection.removeConnection(connection);
            connection.disconnect(true);
            throw jmse;
        }

        // Subscribes to every admin subject under "$QSYS.client.<uid>.<appId>." for this
        // connection.
        String adminSubscription = new StringBuffer().append("$QSYS.client.")
                .append(connection.getEffectiveUid()).append(".")
                .append(connection.getApplicationId()).append(".*").toString();
        messageHandler.getSession().subscribe(adminSubscription);

        String subject = getQueueAddress(queue.getQueueName());

        // The dead message queue is subscribed through the wildcard subject.
        if (subject.equals("$Q.SonicMQ.deadMessage")) {
            subject = "$Q.#";
        }

        subscription = messageHandler.getSession().subscribe(subject);
         
        handler = new QueueReceiverListener(this);

        messageHandler.bind(subject, handler);
        
        session.addReceiver(this);                                              
        // Builds the get-request envelopes only after the subscription and binding exist, so no
        // request can be published before replies can arrive.
        prepareOpenEnvelopes();

        // If the session is already delivering, delivery starts at once; otherwise deliveryEnabled
        // stays false and every receive path blocks or returns null until resumeDelivery.
        synchronized (session.deliveryActive) {
            if (session.deliveryActive[0]) {
                resumeDelivery();
            }
        }
    } catch (ESecurityPolicyViolation esec) {
        // Each failure path cleans up the half-built connection before turning the broker
        // exception into a JMSException.
        if (connection != null) {
            connection.cleanUp();
        }
        throw new JMSException(prAccessor.getString("NOT_AUTH_RECV") + queue.getQueueName());
    } catch (EParameterIsNull epin) {
        if (connection != null) {
            connection.cleanUp();
        }
        throw new JMSException(epin.getMessage());
    } catch (EInvalidSubjectSyntax eisn) {
        if (connection != null) {
            connection.cleanUp();
        }
        throw new JMSException(eisn.getMessage());
    } catch (ENetworkFailure enf) {
        if (connection != null) {
            connection.cleanUp();
        }
        throw new JMSException(enf.getMessage());
    } catch(EUnusableConnection euc){
        if (connection != null) {
            connection.cleanUp();
        }
        throw new JMSException(euc.getMessage());
    }catch (EGeneralException egen) {
        if (connection != null) {
            connection.cleanUp();
        }
        throw new JMSException(egen.getMessage());
    }
}

/**
 * Acknowledges one queue message synchronously through protocolSession, wrapping each broker
 * failure in a JMSException that links the cause.
 */
void dispatchEnvelope(Envelope env) throws JMSException {
    try {
        protocolSession.acknowledgeQmsg(env, progress.message.zclient.Session.SYNC);
    } catch (ENetworkFailure enf) {
        JMSException jmse = new JMSException(enf.getMessage());
        jmse.setLinkedException(enf);
        throw jmse;
    } catch (ETransactionFailure etf) {
        JMSException jmse = new JMSException(etf.getMessage());
        jmse.setLinkedException(etf);
        throw jmse;
    } catch (ESecurityPolicyViolation espv) {
        JMSException jmse = new JMSException(espv.getMessage());
        jmse.setLinkedException(espv);
        throw jmse;
    } catch (EGeneralException egen) {                                              
        JMSException jmse = new JMSException(egen.getMessage());
        jmse.setLinkedException(egen);
        throw jmse;
    }
}

public void close() throws JMSException {
    synchronized (lock) {
        if (!isClosed()) {
            // Set first, so publishPrefetch, waitForNoWaitDelivery and sendOpenRequest return
            // early while the receiver is torn down.
            closed = true;
            queueConnection.removeConnection(connection);
            try {
                sendCloseRequest();
                subscription.cancel();
                // the subject subscribed and bound at open, the wildcard one for the dead
                // message queue
                String subject = subscription.getSubjectName();
                messageHandler.unbind(subject, handler);
                // Emptying the local queue and notifying wakes receivers blocked in nextMessage;
                // receive then sees isClosed and returns null.
                synchronized (getMessageQueue()) {
                    getMessageQueue().removeAllMessages();
                    getMessageQueue().notifyAll();
                }
                // Pausing also wakes threads waiting on deliveryEnabled and sets outstandingCount
                // back to 0.
                pauseDelivery();
                ((QueueSession) session).removeReceiver(this);
                connection.disconnect(false);
            } catch (EParameterIsNull epin) {
                JMSException jmse = new JMSException(epin.getMessage());
                jmse.setLinkedException(epin);
                throw jmse;
            } catch (ENetworkFailure enf) {
                JMSException jmse = new JMSException(enf.getMessage());
                jmse.setLinkedException(enf);
                throw jmse;
            } catch (ESecurityPolicyViolation esec) {
                JMSException jmse = new JMSException(esec.getMessage());
                jmse.setLinkedException(esec);
                throw jmse;
            } catch (EGeneralException egen) {
                JMSException jmse = new JMSException(egen.getMessage());
                jmse.setLinkedException(egen);
                throw jmse;
            }
        }
    }
}

/**
 * Builds the admin subject for close requests, the prefix for this uid and application id followed
 * by ".closeReceiver".
 */
String getCloseAddress() {
    String uid = connection.getEffectiveUid();
    String appId = connection.getApplicationId();
    return new StringBuffer(String.valueOf(SessionConfig.getAdminPrefix(uid, appId))).append(
            ".closeReceiver").toString();
}

/**
 * Prefixes the queue name, so "orders" gives "$Q.orders".
 */
String getQueueAddress(String dest) {
    return new StringBuffer("$Q.").append(dest).toString();
}

/**
 * Converts a received envelope and makes both properties and body read-only, as JMS requires for a
 * received message.
 */
private Message toMessage(Envelope env) throws JMSException {
    Message msg = Message.fromEnvelope(env);
    msg.setPropertiesReadOnly(true);
    msg.setBodyReadOnly(true);
    return msg;
}


public int getPrefetchCount() {
    return prefetchCount;
}

public int getPrefetchThreshold() {
    return prefetchThreshold;
}

public javax.jms.Queue getQueue() throws JMSException {
    return queue;
}

/**
 * The close request carries only the queue name; the reply is awaited through request but not
 * read.
 */
private void sendCloseRequest() throws JMSException, EGeneralException {
    progress.message.zclient.Message closemsg = new progress.message.zclient.Message(getCloseAddress());
    try {
        closemsg.writeUTF(queue.getQueueName());
    } catch (IOException e) {
        JMSException jmse = new JMSException(e.getMessage());
        jmse.setLinkedException(e);
        throw jmse;
    }
    progress.message.zclient.Envelope envelope = new progress.message.zclient.Envelope(closemsg);
    messageHandler.getSession().request(envelope);
}

/**
 * Example with the defaults 3 and 1: an empty queue with nothing outstanding gives 0 + 0 <= 1, so
 * a request for 3 is published and outstandingCount becomes 3; the next call sees 0 + 3 > 1 and
 * publishes nothing until the count drops.
 */
void publishPrefetch() throws EGeneralException {
    
    if (isClosed()) { 
        return; 
    }

    // Holding the messageQueue lock keeps the check, the publish and the counter update atomic
    // with respect to setPrefetchCount, setPrefetchThreshold and the message queue itself.
    synchronized (messageQueue) {

        if ((messageQueue.size() + outstandingCount) <= prefetchThreshold) {

            messageHandler.getSession().publish(prefetchEnvelope, 0, false);
            // accumulate prefetch counts
            outstandingCount += prefetchCount;
            messageQueue.notifyAll();
        }
    }
}

void waitForNoWaitDelivery() throws EGeneralException, JMSException {
    
    if (isClosed()) {
        return;
    }

    synchronized (messageQueue) {
        // awaitingAck is set before publishing, so a quick answer that clears it is not lost; the
        // wait below runs only while the flag is still true, and that check is made under
        // waitLock.
        awaitingAck = true;
        messageHandler.getSession().publish(requestEnvelope, 0, false);
        outstandingCount += prefetchCount;
        messageQueue.notifyAll();

    }

    synchronized (waitLock) {        
        if (awaitingAck) {
            try {
                waitLock.wait();
            } catch (InterruptedException ie) {
                JMSException jmse = new JMSException(ie.getMessage());
                jmse.setLinkedException(ie);
                throw jmse;
            }
        }
    }
}

/**
 * Sends the queue name and selector to the ".openReceiver" admin subject; the reply starts with a
 * success flag, and on failure holds a description and a reason, where reason 1 raises
 * InvalidSelectorException and any other reason raises a plain JMSException.
 */
private void sendOpenRequest(String selector) throws JMSException,
        EGeneralException {
    if (isClosed()) {
        return;
    }
    progress.message.zclient.Message openmsg = new progress.message.zclient.Message(getOpenAddress());
    try {
        openmsg.writeUTF(queue.getQueueName());
        openmsg.writeUTF(selector == null ? "" : selector);
        Envelope envelope = new Envelope(openmsg);
        progress.message.zclient.Message rply = messageHandler.getSession().request(envelope);
        if (!rply.readBoolean()) {
            String description = rply.readUTF();
            int reason = rply.readInt();
            if (reason == 1) {
                throw new InvalidSelectorException(description);
            }
            throw new JMSException(description);
        }
    } catch (IOException e) {
        JMSException jmse = new JMSException(e.getMessage());
        jmse.setLinkedException(e);
        throw jmse;
    }
}

String getOpenAddress() {
    String uid = connection.getEffectiveUid();
    String appId = connection.getApplicationId();
    return new StringBuffer(String.valueOf(SessionConfig.getAdminPrefix(uid, appId))).append(
            ".openReceiver").toString();
}

/**
 * Each request body is a short opcode followed by prefetchCount, marked as a queue get;
 * setPrefetchCount calls this again so later requests carry the new count.
 */
void prepareOpenEnvelopes() throws JMSException {
    String subject = null;
    try {
        subject = getQueueAddress(queue.getQueueName());
    } catch (JMSException jmse) {
        JMSException jmse2 = new JMSException(jmse.getMessage());
        jmse2.setLinkedException(jmse);
        throw jmse2;
    }
    // Request published by publishPrefetch (opcode 1)
    prefetchMessage = new progress.message.zclient.Message(subject);
    prefetchMessage.writeShort(1);
    prefetchMessage.writeInt(prefetchCount);
    prefetchEnvelope = new Envelope(prefetchMessage);
    prefetchEnvelope.setPtp(Mgram.QUEUE_GET_TYPE);
    // Request published by waitForNoWaitDelivery (opcode 2)
    requestMessage = new progress.message.zclient.Message(subject);
    requestMessage.writeShort(2);         
    requestMessage.writeInt(prefetchCount);
    requestEnvelope = new Envelope(requestMessage);
    requestEnvelope.setPtp(Mgram.QUEUE_GET_TYPE);
}

@Override
public javax.jms.Message receive() throws JMSException {
    Message msg = null;
    // Marks the session as being in synchronous-receive mode before anything else; the "-5" string
    // is the error code given to JMSException.
    session.setListenerMode(Session.MODE_SYNC);
    if (isClosed()) {
        throw new JMSException(prAccessor.getString("Q_RECEIVER_CLOSED"), new Integer(-5).toString());
    }
    synchronized (deliveryEnabled) { 
        
        // Blocks until delivery is resumed; close wakes the wait through pauseDelivery, and the
        // check that follows then throws.
        while (!deliveryEnabled[0] && !isClosed()) {  
            try {
                deliveryEnabled.wait();
            } catch (InterruptedException ie) {
                JMSException jmse = new JMSException(ie.getMessage());
                jmse.setLinkedException(ie);
                throw jmse;
            }
        }

        try {
            publishPrefetch();             
        } catch (EGeneralException egen) {
            JMSException jmse = new JMSException(egen.getMessage());
            jmse.setLinkedException(egen);
            throw jmse;
        }
    }

    if (isClosed()) {
        throw new JMSException(prAccessor.getString("Q_RECEIVER_CLOSED"), new Integer(-5).toString());
    }

    // The blocking read runs outside the deliveryEnabled lock, so resumeDelivery and pauseDelivery
    // can still take that lock while this thread waits.
    msg = getMessageQueue().nextMessage();
    // A close that happens while the read is blocked makes this return null instead of a message.
    if (isClosed()) {
        return null;
    }

    return prepareForDelivery(msg);
}

@Override
public javax.jms.Message receive(long timeout) throws JMSException {

    Message msg = null;
    // a timeout of 0 never expires: this waits as receive() does
    if (timeout == 0) {
        return receive();
    }
    if (isClosed()) {
        throw new JMSException(prAccessor.getString("Q_RECEIVER_CLOSED"),
                new Integer(-5).toString());
    }
    session.setListenerMode(Session.MODE_SYNC);
    long startTime = System.currentTimeMillis();
    synchronized (deliveryEnabled) {
        long wait = timeout;
        // Each loop pass waits only for the time left, so spurious wakeups do not extend the total
        // timeout.
        while (!deliveryEnabled[0] && !isClosed()) {
            try {
                // Each wait is limited by what is left of the timeout (a timeout of 0, no limit,
                // went to receive() above), and the elapsed check right after returns null.
                deliveryEnabled.wait(wait);

                if ((System.currentTimeMillis() - startTime) >= timeout) {
                    return null;
                }
            } catch (InterruptedException ie) {
                JMSException jmse = new JMSException(ie.getMessage());
                jmse.setLinkedException(ie);
                throw jmse;
            }
            // wait is revised if we return into the loop by subtracting elapsed time to prevent
            // extending the timeout
            wait = timeout - (System.currentTimeMillis() - startTime);
        }
        try {
            publishPrefetch();
        } catch (EGeneralException egen) {
            JMSException jmse = new JMSException(egen.getMessage());
            jmse.setLinkedException(egen);
            throw jmse;
        }
    }

    // The message wait gets only what is left; for example, with a timeout of 1000 ms and 300 ms
    // spent waiting for delivery, nextMessage waits at most 700 ms.
    long wait = timeout - (System.currentTimeMillis() - startTime);
    // timeout already elapsed
    if (wait <= 0) {
        return null;
    }
    if (isClosed()) {
        return null;
    }
    msg = getMessageQueue().nextMessage(wait);                                  
    return prepareForDelivery(msg);
}

/**
 * Tries the local queue first without asking the broker; only when it is empty does it publish a
 * request and wait for the answer.
 */
public javax.jms.Message receiveNoWait() throws JMSException {              
    Message msg = null;
    if (isClosed()) {
        throw new JMSException(prAccessor.getString("Q_RECEIVER_CLOSED"),
                new Integer(-5).toString());
    }
    session.setListenerMode(Session.MODE_SYNC);
    synchronized (deliveryEnabled) {
        if (!deliveryEnabled[0]) {
            return null;
        }
        msg = getMessageQueue().nextMessageIfAny();
    }
    if (msg == null) {
        // deliveryEnabled is checked again because delivery may have been paused between the two
        // locked blocks.
        synchronized (deliveryEnabled) {
            if (!deliveryEnabled[0]) {
                return null;
            }
            try {
                waitForNoWaitDelivery();
            } catch (EGeneralException egen) {
                JMSException jmse = new JMSException(egen.getMessage());
                jmse.setLinkedException(egen);
                throw jmse;
            }
        }
        // The read mode set by setNonBlockingNext decides whether an empty queue now returns null
        // or blocks.
        if (nonBlockingNext) {
            msg = getMessageQueue().nextMessageIfAny();
        } else {
            msg = getMessageQueue().nextMessage();
        }
    }
    return prepareForDelivery(msg);
}

@Override
void notifyDelivered(Message message) {
    try {
        boolean isAsync = (acknowledgeMode == 2) || (acknowledgeMode == 1004);
        boolean isTransacted = session.getTransacted();
        // Marks the envelope's handling as done, passing the guaranteed setting that the
        // constructor turned on; a JMSException here is dropped, so notification never throws.
        message.getEnvelope().handlerDone(messageHandler.isGuaranteed(), true);
    } catch (JMSException jex) {
    }
}

public void setMessageListener(MessageListener listener)
        throws JMSException {
    super.setMessageListener(listener);

    // A listener has no receive call to drive requests, so one prefetch is published here if
    // delivery is already running.
    if (listener != null) {

        synchronized (deliveryEnabled) {
            if (deliveryEnabled[0]) {
                try {
                    publishPrefetch();
                } catch (EGeneralException egen) {
                    JMSException jmse = new JMSException(egen.getMessage());
                    jmse.setLinkedException(egen);
                    throw jmse;
                }
            }
        }
    }
}

public void setPrefetchCount(int count) throws JMSException {
    // The count must be at least 1 and at least the threshold; with threshold 2, for example, 1 is
    // rejected.
    if ((count < 1) || (count < prefetchThreshold)) {
        throw new JMSException(prAccessor
                .getString("INVALID_PREFETCH_THRESHOLD"));
    }

    // Rebuilding the envelopes under the same lock publishPrefetch holds means no request goes out
    // with a half-built envelope.
    synchronized (messageQueue) {
        prefetchCount = count;
        prepareOpenEnvelopes();

    }
}

public void setPrefetchThreshold(int threshold) throws JMSException {
    // Only the upper bound is checked: the threshold may not exceed prefetchCount.
    if (threshold > prefetchCount) {
        throw new JMSException(prAccessor.getString("INVALID_PREFETCH_THRESHOLD"));
    }

    synchronized (messageQueue) {
        prefetchThreshold = threshold;
    }
}

/**
 * Starts connection delivery, sets the flag and wakes receive calls blocked on it; for a listener
 * it also publishes a prefetch, since no receive call will. A security failure becomes
 * JMSSecurityException.
 */
void resumeDelivery() throws JMSException {
    try {
        synchronized (deliveryEnabled) {
            connection.startDelivery(); 
            deliveryEnabled[0] = true;
            deliveryEnabled.notifyAll();
        }
        if (getMessageListener() != null) {
            publishPrefetch();
        }
    } catch (EUnusableConnection euc) {                                                    
        JMSException jmse = new JMSException(euc.getMessage());
        jmse.setLinkedException(euc);
        throw jmse;

    } catch (ENetworkFailure efail) {
        JMSException jmse = new JMSException(efail.getMessage());
        jmse.setLinkedException(efail);
        throw jmse;
    } catch (ESecurityPolicyViolation espv) {
        JMSException jmse = new JMSSecurityException(espv.getMessage());
        jmse.setLinkedException(espv);
        throw jmse;
    } catch (EGeneralException egen) {                                           
        JMSException jmse = new JMSException(egen.getMessage());
        jmse.setLinkedException(egen);
        throw jmse;
    }
}

/**
 * Stops connection delivery and wakes waiters, which then see the flag false.
 */
void pauseDelivery() throws JMSException {
    try {
        synchronized (deliveryEnabled) {
            connection.stopDelivery();
            deliveryEnabled[0] = false;
            deliveryEnabled.notifyAll();
        }
        // Forgets requests made before the pause, so the first prefetch after resumeDelivery is
        // sent no matter what was outstanding.
        outstandingCount = 0;
    } catch (EUnusableConnection euc) {
        JMSException jmse = new JMSException(euc.getMessage());
        jmse.setLinkedException(euc);
        throw jmse;

    } catch (ENetworkFailure efail) {
        JMSException jmse = new JMSException(efail.getMessage());
        jmse.setLinkedException(efail);
        throw jmse;
    } catch (ESecurityPolicyViolation espv) {
        JMSException jmse = new JMSSecurityException(espv.getMessage());
        jmse.setLinkedException(espv);
        throw jmse;
    } catch (EGeneralException egen) {
        JMSException jmse = new JMSException(egen.getMessage());
        jmse.setLinkedException(egen);
        throw jmse;
    }
}

// Package-level access to the private state, for QueueReceiverMessageHandler and
// QueueReceiverListener.

static void setNonBlockingNext(QueueReceiver receiver, boolean b) {
    receiver.nonBlockingNext = b;
}

static Object getWaitLock(QueueReceiver receiver) {
    return receiver.waitLock;
}

static void setAwaitingAck(QueueReceiver receiver, boolean b) {
    receiver.awaitingAck = b;
}

static int getOutstandingCount(QueueReceiver receiver) {
    return receiver.outstandingCount;
}

/**
 * Lets the companion classes adjust the count that publishPrefetch compares against
 * prefetchThreshold.
 */
static void setOutstandingCount(QueueReceiver receiver, int count) {
    receiver.outstandingCount = count;
}

static MessageHandler getMessageHandler(QueueReceiver receiver) {
    return receiver.messageHandler;
}

/**
 * Converts an envelope into a read-only message for the companion classes.
 */
static Message createMessage(QueueReceiver receiver, Envelope env) throws JMSException {
    return receiver.toMessage(env);
}
    
}// QueueReceiver
