/*
 * Implements a JMS queue producer that publishes through the session's shared client message
 * handler. A sender created with a queue first sends an open request to the admin ".openSender"
 * subject, carrying the queue's local name and an optional routing prefix. Every send overload
 * ends in internalSend, which works on a copy of the message, stamps the point-to-point type,
 * destination, ID, delivery mode, priority and expiration, publishes the envelope, and then copies
 * the resulting header values back onto the caller's message. The overloads require that a sender
 * bound to a queue is given no per-call queue and that an unbound sender is given one, and the
 * overloads with explicit modes and setDeliveryMode reject DISCARDABLE.
 */
package progress.message.jclient;

import java.io.IOException;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ESubjectNotSet;
import progress.message.client.ETransactionFailure;
import progress.message.client.prAccessor;
import progress.message.util.jclient.MessageUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.Mgram;
import progress.message.zclient.SessionConfig;

public class QueueSender extends MessageProducer implements javax.jms.QueueSender {

javax.jms.Queue queue;

/**
 * The connection id; it is combined with the next message id and clientId to build each envelope
 * message ID.
 */
private long sessionId;

private String clientId;

/**
 * With a null queue the sender is unbound: no open request is sent, and each send must name its
 * queue.
 */
public QueueSender(QueueSession session, javax.jms.Queue queueTarget) throws JMSException {
    super(session);
    queue = queueTarget;
    sessionId = this.session.connection.getConnectionId();
    clientId = this.session.connection.getEmptyPrefix();
    if (queue != null) {
        sendOpenRequest();
    }
    session.addSender(this);
}

/**
 * Only deregisters the sender from its session.
 */
public void close() throws JMSException {
    ((QueueSession) session).removeSender(this);
}

public javax.jms.Queue getQueue() throws JMSException {
    return queue;  
}

public javax.jms.Destination getDestination() throws JMSException {
    return getQueue();
}

/**
 * A destination that is not a Queue fails the cast with ClassCastException.
 */
public void send(javax.jms.Destination destination, javax.jms.Message msg) throws JMSException {
    send((javax.jms.Queue) destination, msg);
}

public void send(javax.jms.Destination destination, javax.jms.Message msg, int deliveryMode,
                 int priority, long timeToLive) throws JMSException {
    send((javax.jms.Queue) destination, msg, deliveryMode, priority, timeToLive);
}

public void internalSend(javax.jms.Queue queueTarget, javax.jms.Message message,
                         int deliveryMode, int priority, long timeToLive) throws JMSException {
    
    Message msg = null;
    // Own messages are cloned and others are converted with MessageUtil.copyMessage, so the
    // caller's object is changed only by the header copy-back after a successful publish.
    if (message instanceof Message)
        msg = (Message) ((Message) message).clone();
    else
        msg = MessageUtil.copyMessage(message, session);

    if (priority == 4) 
        priority = 4;   
    // Priorities outside 0 to 9 are rejected before anything is sent.
    if (priority < 0 || priority > 9)
        throw new JMSException(prAccessor.getString("PRI_OUT_RANGE"));

    try {
        msg.envelope.setPtp(Mgram.QUEUE_NORMAL_TYPE);
        msg.setJMSDestination(queueTarget);
        if (!disableMessageId) {
            try {
                // The JMS ID is cleared before the envelope ID is built from sessionId, the
                // connection's next message id and clientId; when message IDs are disabled,
                // neither step runs.
                msg.setJMSMessageID(null);
                msg.setEnvelopeMessageID(sessionId, 
                        session.connection.nextMessageId(), clientId); 
            } catch (EGeneralException eg) {
                throw new JMSException(eg.getMessage());
            } catch (IOException ioe) {
                throw new JMSException(ioe.getMessage());
            }
        }
        msg.setJMSDeliveryMode(deliveryMode);
        msg.setJMSPriority(priority);
        msg.writeBody();
        // A positive time to live is added to the current time, so 60000 ms sent at time T expires
        // at T + 60000; zero or a negative value means no expiration (0).
        msg.setJMSExpiration((timeToLive > 0 ? System.currentTimeMillis()
                           + timeToLive : 0));
        // A transacted session or most delivery modes use the plain publish. Only
        // NON_PERSISTENT_ASYNC, or NON_PERSISTENT without supportsAsync, outside a transaction, goes
        // through the publish variant with the extra arguments.
        if (session.getTransacted() || (deliveryMode != DeliveryMode.NON_PERSISTENT_ASYNC
        && (deliveryMode != javax.jms.DeliveryMode.NON_PERSISTENT || supportsAsync))) {
            session.clientMessageHandler.getSession().publish(msg.envelope);
        } else
            session.clientMessageHandler.getSession().publish(msg.envelope, 0, true);
    } catch (ESecurityPolicyViolation esec) {
        // A security violation becomes JMSSecurityException with the queue name appended.
        throw new JMSSecurityException(prAccessor.getString("NOT_AUTH_SEND")
                                      + queueTarget.getQueueName());
    } catch (EParameterIsNull epin) {
        throw new JMSException(epin.getMessage());
    } catch (ESubjectNotSet esns) {
        throw new InvalidDestinationException(esns.getMessage());
    } catch (ETransactionFailure etf) {
        throw new JMSException(etf.getMessage());
    } catch (ENetworkFailure enf) {
        throw new JMSException(enf.getMessage());
    } catch (EGeneralException egen) {
        // Broker error id 3004 is reported with the error code ERR_TOO_LARGE_FOR_QUEUE; other
        // general failures become a plain JMSException.
        if(egen.getErrorId() == 3004){
            throw new javax.jms.JMSException(egen.getMessage(), new Integer(
                    ErrorCodes.ERR_TOO_LARGE_FOR_QUEUE).toString());
        }
        throw new JMSException(egen.getMessage());
    }
    // Copies the header values set on the published copy back to the caller's message, as JMS
    // requires after a send; the destination is copied only for this package's own Message type.
    message.setJMSDeliveryMode(msg.getJMSDeliveryMode());
    message.setJMSMessageID(msg.getJMSMessageID());
    message.setJMSTimestamp(msg.getJMSTimestamp());
    message.setJMSExpiration(msg.getJMSExpiration());           
    message.setJMSPriority(msg.getJMSPriority());
    if (message instanceof Message)
        message.setJMSDestination(msg.getJMSDestination());
}

private void sendOpenRequest() throws JMSException {
    try {
        String uid = session.zConnection.getEffectiveUid();
        String appId = session.zConnection.getApplicationId();
        progress.message.zclient.Message openmsg = new progress.message.zclient.Message(
                SessionConfig.getAdminPrefix(uid, appId) + ".openSender");
        // The body holds the local queue name, then a flag and, when the flag is true, the routing
        // prefix.
        openmsg.writeUTF(DestinationUtil.getDestinationLocalName(queue));
        String routingAddress = DestinationUtil
                .getDestinationRoutingPrefix(queue);
        if (routingAddress == null)
            openmsg.writeBoolean(false);
        else {
            openmsg.writeBoolean(true);
            openmsg.writeUTF(routingAddress);
        }
        Envelope envelope = new Envelope(openmsg);
        progress.message.zclient.Message rply = session.clientMessageHandler
                .getSession().request(envelope);
        // The reply starts with a success flag; on failure the description that follows becomes
        // the JMSException message.
        if (!rply.readBoolean()) {
            String description = rply.readUTF();
            throw new JMSException(description);
        }
    } catch (EGeneralException egen) {
        JMSException jmse = new JMSException(egen.getMessage());
        jmse.setLinkedException(egen);
        throw jmse;
    } catch (IOException ioe) {
        JMSException jmse = new JMSException(ioe.getMessage());
        jmse.setLinkedException(ioe);
        throw jmse;
    }
}

/**
 * Uses the producer's default mode, priority and time to live; an unbound sender must use the
 * overloads that take a queue.
 */
public void send(javax.jms.Message msg) throws JMSException {
    if (queue == null) {
        throw new InvalidDestinationException(prAccessor.getString("DEST_Q_NULL"));
    }
    internalSend(queue, msg, deliveryMode, priority, timeToLive);                                  
}

public void send(javax.jms.Message msg, int deliveryMode, int priority, long timeToLive)
                                                                     throws JMSException {
    if (queue == null) {
        throw new InvalidDestinationException(prAccessor.getString("DEST_Q_NULL"));
    }
    if (deliveryMode == DeliveryMode.DISCARDABLE) {
        throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
    }
    internalSend(queue, msg, deliveryMode, priority, timeToLive);
}

/**
 * Only an unbound sender may name a queue per call; a bound one throws
 * InvalidDestinationException.
 */
public void send(javax.jms.Queue queueTarget, javax.jms.Message msg) throws JMSException {
    if (queue != null) {
        throw new InvalidDestinationException(prAccessor.getString("DEST_Q_ALREADY_SET"));
    }
    internalSend(queueTarget, msg, deliveryMode, priority, timeToLive);
}

public void send(javax.jms.Queue queueTarget, javax.jms.Message msg, int deliveryMode, int priority,
                 long timeToLive) throws JMSException {
    if (queue != null) {
        throw new InvalidDestinationException(prAccessor.getString("DEST_Q_ALREADY_SET"));
    }
    if (deliveryMode == DeliveryMode.DISCARDABLE) {
        throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
    } 
    internalSend(queueTarget, msg, deliveryMode, priority, timeToLive);
}

public void setDeliveryMode(int deliveryMode) throws JMSException {
    if (deliveryMode == DeliveryMode.DISCARDABLE) {
        throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
    }
    super.setDeliveryMode(deliveryMode);
}

/**
 * Same 0 to 9 range check that internalSend applies to each per-call priority.
 */
public void setPriority(int priority) throws JMSException {
    if (priority == 4) {
        priority = 4;
    }
    if (priority < 0 || priority > 9) {
        throw new JMSException(prAccessor.getString("PRI_OUT_RANGE"));
    }
    this.priority = priority;
}

}// QueueSender
