/*
 * Implements a JMS queue session on top of the base Session and keeps three vectors of the
 * receivers, senders and browsers created on it, filled and emptied through the package-level add
 * and remove methods. The constructor registers the session with its QueueConnection, starts
 * delivery at once if that connection is already started, and opens a unit of work when
 * transacted. startDelivery and stopDelivery switch the session's own client connection and the
 * deliveryActive flag together under one lock, then pass the change on to each receiver and
 * browser. In async listener mode, run is the delivery loop: it waits for the session's available
 * count and lets each receiver deliver. close stops delivery, closes every child, rolls back,
 * disconnects and throws the first error met; JMS 1.1 generic methods map onto the queue methods,
 * and topic methods are refused.
 */
package progress.message.jclient;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;

/**
* Queue session.
*
*<P>This class extends Session and implements the JMS queue session.
* It keeps track of the receivers, senders and browsers created on it.
*
*/

public class QueueSession 
	extends Session 
	implements javax.jms.QueueSession {


	/**
	 * Vector is synchronized, so single adds and removes need no extra lock; run enumerates this
	 * vector directly, while close, startDelivery and stopDelivery enumerate a clone.
	 */
	Vector receivers = new Vector();
	Vector senders = new Vector();
	Vector browsers = new Vector();

	/**
	 * A one-element array serves both as the lock object and as the delivery flag; it is only
	 * written inside synchronized blocks in startDelivery and stopDelivery.
	 */
	boolean[] deliveryActive = new boolean[1];

/****************************************************************************/

public QueueSession(QueueConnection conn, 
                    boolean trans, 
		    int ackMode) throws JMSException {
    // The base constructor must run first, since it validates the acknowledge mode and creates
    // zConnection and clientSession, which are used below.
    super(conn, trans, ackMode);
    conn.addSession(this);

  try {
    // Delivery starts here only if the connection is already started when the session is created.
    if (connection.isStarted())
      startDelivery();
    // A transacted session opens its unit of work right away, so its first send or receive already
    // runs inside a transaction.
    if (transacted)
      clientSession.beginWork();
   }
  
  catch (EUnusableConnection e) {
    // Client-library exceptions are wrapped in a JMSException that keeps the original as its
    // linked exception, so callers see only JMS types.
    JMSException ex = new JMSException(e.getMessage());
    ex.setLinkedException(e);
    throw ex;
  }
  
  catch (EGeneralException e) {
    JMSException ex = new JMSException(e.getMessage());
    ex.setLinkedException(e);
    throw ex;
  }

} /* QueueSession */

/***************************************************************************/

void addBrowser(QueueBrowser browser) {
	browsers.addElement(browser);
} /* addBrowser */

/**
* Add a receiver to the session.
*/
void addReceiver(QueueReceiver receiver) {
	receivers.addElement(receiver);
} /* addReceiver */

/**
* Add a Sender to the session
*/
void addSender(QueueSender sender) {
	senders.addElement(sender);
} /* addSender */

/***************************************************************************/
	
public void close() throws JMSException {
  JMSException ex = null;

  // The session's own client connection is unregistered from the parent before teardown, and the
  // session then removes itself from the parent's session list.
  connection.removeConnection(zConnection);
  ((QueueConnection)connection).removeSession(this);
 
  //Stop delivery in this session
  try {
    // Delivery is stopped before any receiver closes, so the delivery thread is not handing
    // messages to receivers that are being closed; a failure is kept, but the close goes on.
    stopDelivery();
  }
  catch (JMSException e) {
    ex = e;
   }

  // Close the receivers
  Enumeration receiversEnum = ((Vector)receivers.clone()).elements();

  while (receiversEnum.hasMoreElements()) {
    QueueReceiver receiver = (QueueReceiver) receiversEnum.nextElement();

    try {
      // Only the first exception across all steps is kept; later failures are dropped so that
      // every child still gets closed.
      receiver.close();
    }
    
    catch (JMSException e) { if (ex == null) ex = e; }
  }
   
  // close the queue browsers
  Enumeration browserEnum = ((Vector)browsers.clone()).elements();

  while (browserEnum.hasMoreElements()) {
    QueueBrowser browser = (QueueBrowser)browserEnum.nextElement();
    
    try {
      browser.close();
    }
    catch (JMSException e) { if (ex == null) ex = e; }
  }

  // close the senders
  Enumeration sendersEnum = ((Vector)senders.clone()).elements();

  while (sendersEnum.hasMoreElements()) {
    QueueSender sender = (QueueSender) sendersEnum.nextElement();

    try {
	sender.close();
    }
    catch (JMSException e) { if (ex == null) ex = e; }
  }

  // Rollback if needed   
  if (getTransacted()) {
    // This override does not call Session.close, so it rolls back the open unit of work itself and
    // does not go through rollback().
    try {
	clientSession.rollbackWork();
    }
    catch (EGeneralException e) {
      if (ex == null) {
        JMSException jmse = new JMSException(e.getMessage());
	jmse.setLinkedException(e);
	ex = jmse;
      }
    }
  }
  
  try {
        // Disconnect comes last, after every child is closed and the transaction is rolled back.
        zConnection.disconnect(true);
  }
  catch (EGeneralException e) {
    if (ex == null) {
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      ex = jmse;
    }
  }

  // The error thrown is the earliest one, in this order: stopDelivery, receivers, browsers,
  // senders, rollback, disconnect.
  if (ex != null)
      throw ex;

} /* close */

/****************************************************************************/

  public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue) 
	throws JMSException {

    return(new QueueBrowser(this, queue));

  } /* createBrowser */

public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue,
					    String messageSelector) 
  throws JMSException {
  
  return(new QueueBrowser(this, queue, messageSelector));

} /* createBrowser */

/***************************************************************************/

public javax.jms.Queue createQueue(String queueName) 
	throws JMSException {
    
  // Only wraps the name in a Queue object; this code does no lookup of the queue.
  return new Queue(queueName);

} /* createQueue */
  
/****************************************************************************/

public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue) 
	throws JMSException {
     return new QueueReceiver(this, queue);
  }

  /****************************************************************************/

public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue, 
                                              String messageSelector) 
	throws JMSException {
     return new QueueReceiver(this, queue, messageSelector);
  }

/****************************************************************************/

public javax.jms.QueueSender createSender(javax.jms.Queue queue) 
	throws JMSException {
    return new QueueSender(this, queue);
  } 

/****************************************************************************/

public javax.jms.TemporaryQueue createTemporaryQueue() 
	throws JMSException {

    // The temporary queue is built with this session as its owner.
    return new TemporaryQueue(this);

  } /* createTemporaryQueue */

/****************************************************************************/

// JMS 1.1 Session methods: producers and consumers are senders and receivers (a
// receiver has no noLocal); topics belong to a TopicSession.

public javax.jms.MessageProducer createProducer(javax.jms.Destination destination)
	throws JMSException {
    // The cast means that passing a non-Queue destination raises ClassCastException, not a
    // JMSException.
    return createSender((javax.jms.Queue)destination);
}

public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination)
	throws JMSException {
    return createReceiver((javax.jms.Queue)destination);
}

public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination,
						String messageSelector)
	throws JMSException {
    return createReceiver((javax.jms.Queue)destination, messageSelector);
}

public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination,
						String messageSelector,
						boolean noLocal)
	throws JMSException {
    // noLocal is ignored; the receiver is created just as with the two-argument form.
    return createReceiver((javax.jms.Queue)destination, messageSelector);
}

public javax.jms.Topic createTopic(String topicName) throws JMSException {
    // Every topic operation on a queue session fails with IllegalStateException, using the
    // localized text for key MSG_DEST_NOT_Q.
    throw new javax.jms.IllegalStateException(prAccessor.getString("MSG_DEST_NOT_Q"));
}

public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name)
	throws JMSException {
    throw new javax.jms.IllegalStateException(prAccessor.getString("MSG_DEST_NOT_Q"));
}

public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name,
							 String messageSelector,
							 boolean noLocal)
	throws JMSException {
    throw new javax.jms.IllegalStateException(prAccessor.getString("MSG_DEST_NOT_Q"));
}

public javax.jms.TemporaryTopic createTemporaryTopic() throws JMSException {
    throw new javax.jms.IllegalStateException(prAccessor.getString("MSG_DEST_NOT_Q"));
}

public void unsubscribe(String name) throws JMSException {
    throw new javax.jms.IllegalStateException(prAccessor.getString("MSG_DEST_NOT_Q"));
}

/****************************************************************************/

void removeBrowser(QueueBrowser browser) {

  browsers.removeElement(browser);

} /* removeBrowser */

/****************************************************************************/
 
	/**
       * Remove receiver from this session.
	 */
    void removeReceiver(QueueReceiver receiver) {
	receivers.removeElement(receiver);
    } /* removeReceiver */
	

/****************************************************************************/

	/**
	* Remove sender from this session.
	*/
    void removeSender(QueueSender sender) {
	senders.removeElement(sender);
    } /* removeSender */

/****************************************************************************/


public void run() {
    // Runs on the session's delivery thread and loops until it is interrupted or replaced.
    while (true) {

	// stopDeliveryThread clears deliveryThread and interrupts the old thread, so either test ends
	// the loop; Thread.interrupted also clears the interrupt flag.
	if (Thread.interrupted() || deliveryThread != Thread.currentThread())
	    return;
  
        try {

	    // Blocks while the session's available count is zero or less; it does not lower the count
	    // itself, so while the count stays positive the loop keeps making passes.
	    waitForAvailable();
     
            // The live vector is enumerated here, not a clone.
            Enumeration receiversEnum = receivers.elements();

            while (receiversEnum.hasMoreElements()) {

		    QueueReceiver receiver = (QueueReceiver)receiversEnum.nextElement();
		    // Each pass delivers at most one message per receiver, then lets the receiver publish
		    // its prefetch.
		    deliverMessage(receiver);
                    receiver.publishPrefetch();
        
	    }

	}
	catch (InterruptedException e) {
            // An interrupt arriving while waiting ends the loop for good.
            break;
        }
        catch (Throwable e) {
            // Any other failure, including one from a listener, is printed and the loop keeps
            // running.
            e.printStackTrace();
        }
        
        // Yields between passes so a positive count does not keep this thread on the CPU.
        Thread.yield();
    
    }

} /* run */

/****************************************************************************/	

/**
 * Starts delivery on the connection and on every receiver and browser
 * of this session.
 */
    
void startDelivery() throws JMSException {
JMSException ex = null;
    
  try {
    // Holding the lock makes the connection start and the flag change one step with respect to
    // stopDelivery.
    synchronized (deliveryActive) {
      zConnection.startDelivery();
      deliveryActive[0] = true;
    }
  }
  catch (EUnusableConnection e) {
      // Each client failure becomes a JMSException, except a security policy violation, which
      // becomes a JMSSecurityException.
      ex = new JMSException(e.getMessage());
      ex.setLinkedException(e);
   }
  catch (ENetworkFailure e) {
      ex = new JMSException(e.getMessage());
      ex.setLinkedException(e);
   }
  catch (ESecurityPolicyViolation e) {
      ex = new JMSSecurityException(e.getMessage());
      ex.setLinkedException(e);
   }
  catch (EGeneralException e) {
      ex = new JMSException(e.getMessage());
      ex.setLinkedException(e);
  }

  // Receivers and browsers are resumed even if starting the connection failed; only the first
  // error is kept.
  Enumeration receiversEnum = ((Vector)receivers.clone()).elements(); 

  while (receiversEnum.hasMoreElements()) {
    QueueReceiver receiver = (QueueReceiver) receiversEnum.nextElement();
   
    try {
        receiver.resumeDelivery();
    }
   
    catch (JMSException e) { if (ex == null) ex = e; }
  }

  Enumeration browserEnum = ((Vector)browsers.clone()).elements();

  while (browserEnum.hasMoreElements()) {
    QueueBrowser browser = (QueueBrowser)browserEnum.nextElement();

    try {
      browser.startDelivery();
    }

    catch (JMSException e) { if (ex == null) ex = e; }
  }

  // A delivery thread exists only in async listener mode; startDeliveryThread does nothing if one
  // is already running.
  if (listenerMode == MODE_ASYNC)
    startDeliveryThread();          

  if (ex != null)
    throw ex;

} /* startDelivery */

/****************************************************************************/	

/**
* Stops delivery on the connection and on every receiver and browser
* of this session.
*/	

void stopDelivery() throws JMSException {
JMSException ex = null;

  // The delivery thread is stopped before the connection, so the loop is not mid-delivery when
  // delivery pauses; the thread is joined unless the caller is that thread.
  if (listenerMode == MODE_ASYNC)
    stopDeliveryThread();

  try {
    synchronized (deliveryActive) {
	zConnection.stopDelivery();
	deliveryActive[0] = false;
    }
  }
  catch (EUnusableConnection e) {
    ex = new JMSException(e.getMessage());
    ex.setLinkedException(e);
   }
  catch (ENetworkFailure e) {
    ex = new JMSException(e.getMessage());
    ex.setLinkedException(e);
   }
  catch (ESecurityPolicyViolation e) {
    ex = new JMSSecurityException(e.getMessage());
    ex.setLinkedException(e);
   }
  catch (EGeneralException e) {
    ex = new JMSException(e.getMessage());
    ex.setLinkedException(e);
   }
  
  Enumeration receiversEnum = ((Vector)receivers.clone()).elements();
  
  while (receiversEnum.hasMoreElements()) {
    QueueReceiver receiver = (QueueReceiver) receiversEnum.nextElement();

    try {
      receiver.pauseDelivery();
    }
    catch (JMSException e) { if (ex == null) ex = e; }
  }

  Enumeration browserEnum = ((Vector)browsers.clone()).elements();

  while (browserEnum.hasMoreElements()) {
    QueueBrowser browser = (QueueBrowser)browserEnum.nextElement();

    try {
      browser.stopDelivery();
    }
    catch (JMSException e) { if (ex == null) ex = e; }
  }

  // As in startDelivery, the first error is thrown only after every receiver and browser has been
  // tried.
  if (ex != null)
    throw ex;

} /* stopDelivery */

/****************************************************************************/
    
}
