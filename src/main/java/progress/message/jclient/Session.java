/*
 * Abstract base of the JMS sessions: each session opens its own client connection over the
 * parent's client connection, with a message handler bound to this session. listenerMode is fixed
 * by the first consumer to ask (sync or async); async mode runs a daemon delivery thread that
 * waits on availableCount, which incrementAvailable and decrementAvailable change under
 * availableLock. deliverMessage hands one message to a consumer's listener, keeping it in
 * messageBuffer when the client acknowledges or the session is transacted, and tracking it as
 * currentMessage while the listener runs. acknowledgeMessage, commit, recover and rollback then
 * work on that buffer and on currentMessage: they either dispatch the messages' envelopes through
 * their consumers or prepend the messages back onto the consumers' queues and raise the available
 * count.
 */
package progress.message.jclient;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.TransactionRolledBackException;

import org.w3c.dom.Document;

import progress.message.client.EAlreadyConnected;
import progress.message.client.EAlreadyInTransaction;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotInTransaction;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnknownTransaction;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;

/**
* Session class.
*
*<P>This class implements the JMS session on top of a client
* connection of its own.
*
*/

public abstract class Session
    implements javax.jms.Session {


    progress.message.zclient.Connection zConnection;
    MessageHandler clientMessageHandler;
    private IMessageHandler messageHandler;
    /**
     * One of MODE_NONE, MODE_SYNC or MODE_ASYNC; it leaves MODE_NONE only once, in
     * setListenerMode.
     */
    int listenerMode;
    /**
     * Null when no delivery thread runs; stopDeliveryThread clears it before interrupting, which
     * is how the run loop learns it must stop.
     */
    SessionDeliveryThread deliveryThread;
    String clientId;
    static final int MODE_NONE = 0;
    static final int MODE_SYNC = 1;
    static final int MODE_ASYNC = 2;
    Connection connection;
    int acknowledgeMode;
    boolean transacted;
    progress.message.zclient.Session clientSession;
    /**
     * Count of messages waiting to be delivered; always read and written under availableLock.
     */
    int availableCount; 
    private Object availableLock = new Object();  
    /**
     * Holds messages handed to listeners but not yet acknowledged or committed; recover and
     * rollback put its contents back for redelivery.
     */
    SessionMessageQueue messageBuffer;

    /**
     * The message whose listener call is in progress; commit, recover and rollback clear it, and
     * deliverMessage then skips its own dispatch.
     */
    Message currentMessage;

    /**
     * An acknowledge mode beyond the JMS constants, handled in acknowledgeMessage by removing just
     * the one message.
     */
    public static final int SINGLE_MESSAGE_ACKNOWLEDGE = 1004;


/****************************************************************************/

/**
* Constructor for class Session.
*/

    Session(Connection conn, boolean trans, int ackMode)
    throws JMSException {

	// Starts with no listener mode; the first consumer to need one sets it through
	// setListenerMode.
	listenerMode = MODE_NONE;
	messageBuffer = new SessionMessageQueue(this);

	transacted = trans;
	acknowledgeMode = ackMode;
	connection = conn;

	clientId = connection.getClientID();

	// A transacted session always uses AUTO_ACKNOWLEDGE, whatever was asked for; otherwise only
	// the three JMS modes and SINGLE_MESSAGE_ACKNOWLEDGE are accepted, so ackMode 7 fails with
	// INVALID_ACKMODE.
	if (transacted)
	    acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
	else if (acknowledgeMode != Session.AUTO_ACKNOWLEDGE &&
		 acknowledgeMode != Session.CLIENT_ACKNOWLEDGE &&
		 acknowledgeMode != Session.DUPS_OK_ACKNOWLEDGE &&
		 acknowledgeMode != SINGLE_MESSAGE_ACKNOWLEDGE) { 

	    throw new JMSException(prAccessor.getString("INVALID_ACKMODE"));
	}

	try {

	    // The session handler receives messages for this session; the client MessageHandler wraps
	    // it and is set to guaranteed delivery.
	    messageHandler = new SessionMessageHandler(this);
	    clientMessageHandler = new MessageHandler(messageHandler, true);
	    clientMessageHandler.setGuaranteed(true);

	    zConnection =
		new progress.message.zclient.Connection("$SESSION$",
							null,
							clientMessageHandler);
	    // Registered with the parent before connecting; close later removes it through
	    // removeConnection.
	    connection.addConnection(zConnection);

	    // Connects over the parent connection's client connection instead of opening a separate
	    // link.
	    zConnection.connect(connection.clientConnection);

	    // The client session can only be taken from the handler once the connection is made.
	    clientSession = clientMessageHandler.getSession();

	}

	catch (EUnusableConnection e) {
            // Every failure cleans up a partly built connection; zConnection is still null if its
            // own constructor threw.
            if (zConnection != null)
                zConnection.cleanUp();
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (EParameterIsNull e) {
            if (zConnection != null)
                zConnection.cleanUp();
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (EAlreadyConnected e) {
            if (zConnection != null)
                zConnection.cleanUp();
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (EAnonymousConnectionDisallowed e) {
            if (zConnection != null)
                zConnection.cleanUp();
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (EConnectionLimitExceeded e) {
            if (zConnection != null)
                zConnection.cleanUp();
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (EUserAlreadyConnected e) {
            if (zConnection != null)
                zConnection.cleanUp();
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (ESecurityPolicyViolation e) {
            if (zConnection != null)
                zConnection.cleanUp();
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (ENoSubscribersFound e) {
            if (zConnection != null)
                zConnection.cleanUp();
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (ENetworkFailure e) {
            if (zConnection != null)
                zConnection.cleanUp();
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (EGeneralException e) {
            if (zConnection != null)
                zConnection.cleanUp();
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}
	
    } /* Session */

/****************************************************************************/

	/**
	* Acknowledges a message according to the acknowledge mode of
	* this session.
	*
	* @param	message		<code>Message</code> to acknowledge
	* 
	*/

	void acknowledgeMessage(Message message) 
	throws JMSException {

		// AUTO and DUPS_OK need nothing here, and transacted sessions land in AUTO because the
		// constructor forced it.
		switch (acknowledgeMode) {

			case AUTO_ACKNOWLEDGE:
			case DUPS_OK_ACKNOWLEDGE:
						 break;

			// removeMessage collects into ackedMessages the messages it removed together; each
			// one's envelope is then dispatched through its consumer, if it has one.
			case CLIENT_ACKNOWLEDGE: Vector ackedMessages =
									 new Vector();
		 							 if( getMessageBuffer()
									  .removeMessage( message,
													  ackedMessages
													) 
									   )
							 	 {
									Enumeration e =
									  ackedMessages.elements();
									while( e.hasMoreElements() ) {

										 Message m = ((Message)e.nextElement());
										 MessageConsumer c = m.getConsumer();
										 if( c != null ) {
										 	c.dispatchEnvelope( m.envelope );
										 }
									}

									break;
		 						 }

								 // not removed as a group: try it as a single message

		    case SINGLE_MESSAGE_ACKNOWLEDGE: if( getMessageBuffer()
									 		.removeSingleMessage(message))
							 		{
										// The message is dispatched only if it was still in the
										// buffer; otherwise the call does nothing.
										MessageConsumer c =
										  message.getConsumer();
										if( c != null ) {
										  c.dispatchEnvelope(message.envelope);
										}
									}

									break;

					
		}
	} /* acknowledgeMessage */

/****************************************************************************/

    void setListenerMode(int mode) throws JMSException {

	// The first call fixes the mode; repeating the same mode is allowed, but asking for the other
	// one fails, e.g. after MODE_SYNC a request for MODE_ASYNC throws SESSION_IS_SYNC.
	if (listenerMode == MODE_NONE) {

	    listenerMode = mode;

	    // If the connection is not started yet, no thread starts here.
	    if (mode == MODE_ASYNC && connection.isStarted())
		startDeliveryThread();

	    return;
	}

	if (listenerMode == mode)
	    return;

	if (listenerMode == MODE_SYNC) 
	    throw new JMSException
		(prAccessor.getString("SESSION_IS_SYNC"));
	else 
	    throw new JMSException
		(prAccessor.getString("SESSION_IS_ASYNC"));

    } /* setListenerMode */

/****************************************************************************/

    public void close() throws JMSException {

	// Base close: unregister, stop the delivery thread, roll back a transacted session, then
	// disconnect; QueueSession replaces this with its own close.
	connection.removeConnection(zConnection);

	stopDeliveryThread();

	if (getTransacted())
	    rollback();

	try {
	    zConnection.disconnect(true);
	}
	catch (EGeneralException e) {
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

    } /* close */

/***************************************************************************/

    public synchronized void commit() throws JMSException{

	// Non-transacted sessions cannot commit; the IllegalStateException has an empty message.
	if (!transacted)
	    throw new javax.jms.IllegalStateException("");
	try {

	    if (getListenerMode() == MODE_ASYNC) {

		// When commit is called from inside a listener, the message in hand is dispatched now and
		// cleared, so deliverMessage does not dispatch it a second time after the listener
		// returns.
		if (deliveryThread == Thread.currentThread() && currentMessage != null) {
		    // message dispatched and transaction is still open
		    currentMessage.getConsumer().dispatchEnvelope(
								  currentMessage.envelope
								  );
		    currentMessage = null;
		}
	    }

	    // Empties the buffer, discarding the returned messages, so nothing committed can be
	    // recovered later.
	    getMessageBuffer().removeAllMessages();

	    clientSession.endWork(true);

	}
	catch (EAlreadyInTransaction e) {
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (EUnknownTransaction e) {
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (ENotInTransaction e) {
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (ESecurityPolicyViolation e) {
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (EUnusableConnection e) {
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (ENetworkFailure e) {
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (ETransactionRollbackByBroker e) {
	    // Only a broker-side rollback maps to TransactionRolledBackException; every other failure
	    // becomes a plain JMSException.
	    JMSException ex = new TransactionRolledBackException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}


	catch (ETransactionFailure e) {
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (EGeneralException e) {
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}
    } /* commit */

/****************************************************************************/

    public javax.jms.BytesMessage createBytesMessage() 
	throws JMSException {

	return new BytesMessage();

    } /* createBytesMessage */

/****************************************************************************/

    public javax.jms.MapMessage createMapMessage() 
	throws JMSException {

	return new MapMessage();

    } /* createMapMessage */

/****************************************************************************/

    public javax.jms.Message createMessage() 
	throws JMSException {

	return new Message();

    } /* createMessage */

/****************************************************************************/

    public javax.jms.ObjectMessage createObjectMessage()
	throws JMSException {

	return new ObjectMessage();

    } /* createObjectMessage() */

/****************************************************************************/

    public javax.jms.ObjectMessage createObjectMessage(Serializable object)
	throws JMSException {

	ObjectMessage message = new ObjectMessage();

	// The given object is set on the new message, so any failure in setObject comes out of this
	// create call.
	message.setObject(object);

	return message;

    } /* createObjectMessage(Serializable object) */

/****************************************************************************/

    public javax.jms.StreamMessage createStreamMessage()
	throws JMSException {

	return new StreamMessage();

    } /* createStreamMessage() */

/****************************************************************************/

    public javax.jms.TextMessage createTextMessage()
	throws JMSException {

	return new TextMessage();

    } /* createTextMessage() */

/****************************************************************************/

    public javax.jms.TextMessage createTextMessage(String text)
	throws JMSException {

	TextMessage message = new TextMessage();

	message.setText(text);

	return message;

    } /* createTextMessage(String text) */

/****************************************************************************/

   public XMLMessage createXMLMessage() throws JMSException {

     return new XMLMessage();

   } /* createXMLMessage() */

/****************************************************************************/

  public XMLMessage createXMLMessage(String text) throws JMSException {

    XMLMessage message = new XMLMessage();

    message.setText(text);

    return message;

  } /* createXMLMessage(String text) */

/****************************************************************************/

  public XMLMessage createXMLMessage(Document doc) 
                    throws JMSException {

    XMLMessage message = new XMLMessage();

    // The DOM Document becomes the message body through setDocument.
    message.setDocument(doc);

    return message;

  } /* createXMLMessage(Document doc) */

/****************************************************************************/

    void decrementAvailable() {

	// No notify is needed here, since waiters only wait for the count to become positive.
	synchronized (availableLock) {
	    availableCount--;
	}
    } /*decrementAvailable */

/****************************************************************************/

    /**
     * Delivers the next available message of the consumer to its listener.
     */

    void deliverMessage(MessageConsumer consumer) {

	// The consumer's lock is held through the whole delivery, including the listener call, so a
	// consumer gets one message at a time.
	synchronized( consumer.lock ) {

	    if (consumer.isClosed()) 
	        return;
	      
	    // Returns at once if the consumer is closed or has nothing queued.
	    Message message = consumer.getMessageQueue().nextMessageIfAny();
	    
            if (message == null)
                return;
	    
            message.setConsumer(consumer);
	    // Recorded so that commit, rollback or recover called from the listener can find the
	    // message in progress.
	    currentMessage = message;
    	    // The listener gets a clone; the original is what is buffered and later dispatched.
    	    Message copy = (Message)message.clone();
	    copy.setConsumer(consumer);

	    // Buffered only when delivery must wait for an acknowledge or a commit; in AUTO and
	    // DUPS_OK mode outside a transaction it is not kept.
	    if (acknowledgeMode == CLIENT_ACKNOWLEDGE ||
		acknowledgeMode == SINGLE_MESSAGE_ACKNOWLEDGE ||
		transacted)

		getMessageBuffer().addMessage(message);

	    try {
		try { 

		    consumer.getMessageListener().onMessage(copy);
	    
		} catch (RuntimeException e) {

		    // outside a transaction in auto acknowledge mode,
		    // give the listener a second try
		    if (!transacted && acknowledgeMode == AUTO_ACKNOWLEDGE) {
			try {
			    consumer.getMessageListener().onMessage(copy);
			} catch (RuntimeException e2) {
			    // ignore during application exception recovery
			    e2.printStackTrace(System.err);
			}
		    }

		    // report the exception to the connection
		    e.printStackTrace(System.err);
		    // The listener's exception is wrapped with error code "-15" and passed to the
		    // connection's exception reporting.
		    JMSException je = new JMSException(prAccessor.getString("SSN_EXCEPT_IN_MSG_LSTNR") + e.getMessage(), "-15");
		    je.setLinkedException(e);

		    connection.notifyException(je);

		} catch (JMSException e) {
		    // Any JMSException raised in this block is passed to the connection instead of ending
		    // delivery.
		    connection.notifyException(e);
		}
	    } catch (Throwable e) {
		// ignore exceptions from user code.
	    }

	    // If the listener closed its consumer, the message is neither dispatched nor reported as
	    // delivered.
	    if (consumer.isClosed()) {
		return;
	    }

	    // In CLIENT and SINGLE_MESSAGE modes dispatch waits for acknowledgeMessage; in every other
	    // mode, including transacted, it happens right after the listener returns.
	    if (acknowledgeMode != CLIENT_ACKNOWLEDGE &&
		acknowledgeMode != SINGLE_MESSAGE_ACKNOWLEDGE ) { 

		try {
		    // A null currentMessage means commit already dispatched it, or rollback or recover
		    // gave it back for redelivery, during the listener call.
		    if (currentMessage != null)
			consumer.dispatchEnvelope(message.getEnvelope());
		}
		catch (JMSException e) {
		    // Failures are reported unless delivery is being stopped and the cause is an
		    // EInterrupted.
		    boolean report = true;

		    // assume interruption when the delivery thread is null   
		    if (deliveryThread == null) {
			// check for EInterrupted exception
			Exception ex = e.getLinkedException();
			if (ex != null && ex instanceof EInterrupted)
			    report = false;
		    }

		    if (report)
			connection.notifyException(e);
		}

	    }

	    // Runs whenever the consumer is still open, even when the dispatch failed or was skipped.
	    consumer.notifyDelivered(message);

	}
    } /* deliverMessage */

/****************************************************************************/

    progress.message.zclient.Session getClientSession() {
        return clientSession;
    }

/****************************************************************************/

    public int getAcknowledgeMode() {
          return acknowledgeMode;
    } /* getAcknowledgeMode */

/****************************************************************************/

    int getListenerMode() {
        return listenerMode;
    }

/****************************************************************************/

    public MessageListener getMessageListener()
	throws JMSException {

	// No session-level listener is kept; this always returns null, and setMessageListener stores
	// nothing.
	return null;
    }

/****************************************************************************/

    SessionMessageQueue getMessageBuffer() {

	return messageBuffer;
    }   

/****************************************************************************/

    public boolean getTransacted() 
	throws JMSException {

	return transacted; 

    } /*getTransacted */

/****************************************************************************/

    void incrementAvailable() {

	synchronized (availableLock) {
	    availableCount++;
	    // Wakes every thread blocked in waitForAvailable.
	    availableLock.notifyAll();
	}
    } /*incrementAvailable */

/****************************************************************************/

    boolean hasDeliveryThread() {
        return (deliveryThread != null);
    }

/****************************************************************************/

    public void recover() throws JMSException {

	// Recover applies only outside a transaction; transacted sessions must use rollback.
	if (transacted)
	    throw new javax.jms.IllegalStateException("");

	if (getListenerMode() == MODE_ASYNC) {

	    // In AUTO or DUPS_OK mode the current message was never buffered, so it is added here to
	    // be redelivered along with the rest. Clearing it stops deliverMessage from dispatching
	    // it after the listener returns.
	    if (deliveryThread == Thread.currentThread() &&
		acknowledgeMode != CLIENT_ACKNOWLEDGE &&
		acknowledgeMode != SINGLE_MESSAGE_ACKNOWLEDGE &&
		currentMessage != null) {
	    
		    getMessageBuffer().addMessage(currentMessage);
		    currentMessage = null;
	    }
	}

	// Every buffered message, plus the current one if added above, goes back to its consumer's
	// queue.
	recoverMessages();

    } /*recover */

/****************************************************************************/

    void recoverMessages() throws JMSException {

	// Empties the buffer and walks it backwards, prepending each message, so the original order
	// returns to the front: buffer [m1,m2,m3] prepends m3, then m2, then m1, giving m1,m2,m3.
	Message[] messages = getMessageBuffer().removeAllMessages();

	for (int i=messages.length-1; i>=0; i--) {
	    messages[i].getConsumer().getMessageQueue().prepend(messages[i]);
	    // One increment per message puts back, so the delivery thread wakes up and delivers each
	    // again.
	    incrementAvailable();
	}
    } /* recoverMessages */

/****************************************************************************/

    public synchronized void rollback() throws JMSException {

	if (!transacted)
	    throw new javax.jms.IllegalStateException("");

	try {

	    if (getListenerMode() == MODE_ASYNC) {

		// Clearing currentMessage stops deliverMessage from dispatching it; unlike recover, it is
		// not added here, since in a transacted session it was already buffered.
		if (deliveryThread == Thread.currentThread()) 

		    // message dispatched and transaction is still open

		    currentMessage = null;
	    }

	    // Messages go back to their queues before the client unit of work is rolled back.
	    recoverMessages(); 
	    
	    clientSession.rollbackWork(true);

	}
	catch (EAlreadyInTransaction e) {
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (EUnknownTransaction e) {
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (ENotInTransaction e) {
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (ESecurityPolicyViolation e) {
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (EUnusableConnection e) {
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (ENetworkFailure e) {
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (ETransactionFailure e) {
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

	catch (EGeneralException e) {
	    JMSException ex = new JMSException(e.getMessage());
	    ex.setLinkedException(e);
	    throw ex;
	}

    } /*rollback */

/****************************************************************************/

    public void run() {

    }

/****************************************************************************/

    public void setMessageListener(MessageListener listener)
	throws JMSException {

    } /*setMessageListener */

/****************************************************************************/

    void startDeliveryThread() {

	// At most one delivery thread per session; it is a daemon, so it never keeps the JVM alive on
	// its own.
	if (deliveryThread == null) {
	    deliveryThread = new SessionDeliveryThread(this);
	    deliveryThread.setDaemon(true);
	    deliveryThread.start();
	}

    } /* startDeliveryThread */

/****************************************************************************/

    void stopDeliveryThread() {

	if (deliveryThread != null) {

	    // The field is cleared before the interrupt, so the run loop's identity check fails even
	    // if the interrupt is missed.
	    Thread t = deliveryThread;
	    deliveryThread = null;
	    // Joining the current thread would wait forever, so when the delivery thread stops itself,
	    // for example from inside a listener, it is only detached; an interrupt during the join is
	    // swallowed.
	    if (Thread.currentThread() != t) {
		 t.interrupt();
		 try { t.join(); } catch (InterruptedException e) {}
	    }
	}

    } /* stopDeliveryThread */

/****************************************************************************/

    void waitForAvailable()
	throws InterruptedException {

	synchronized (availableLock) {

	    // The loop re-checks the count after each wake-up; it only waits and never lowers the
	    // count.
	    while (availableCount <= 0)
		availableLock.wait();
	}

    } /* waitForAvailable */

}
