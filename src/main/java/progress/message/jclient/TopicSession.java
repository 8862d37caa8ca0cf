package progress.message.jclient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.zclient.Subscription;

/**
 * Topic session that tracks its durable subscribers by name, and its non-durable subscribers and
 * publishers in lists, so close() can shut each of them down.
 */
public class TopicSession extends Session
  implements javax.jms.TopicSession {
  /**
   * Holds at most one durable subscriber per name; adding a second one under the same name
   * unsubscribes the one it replaces.
   */
  Hashtable durableSubscribers = new Hashtable();
  Vector topicSubscribers = new Vector();
  Vector topicPublishers = new Vector();
  
  /**
   * Public constructor.
   */
  public TopicSession(TopicConnection con, boolean transacted, int ackMode)
    throws JMSException {
    // The session is registered with the connection before deliveries start, and it stays
    // registered even if the steps below throw.
    super(con, transacted, ackMode);
    
    // add the newly created session to the specified connection
    con.addSession(this);
    
    // A session created on an already started connection begins delivering at once, and a
    // transacted session opens its first unit of work here. Client exceptions are rethrown as
    // JMSException with the cause linked.
    try {
      // if the connection should start in the active mode
      if (connection.isStarted())
	{
	  // than start the delivers
	  startDeliveries();
	}
      
      // if the session should start in the transacted mode
      if (this.transacted)
	{
	  // than begin the transaction
	  clientSession.beginWork();
	}
    }
    
    catch (EUnusableConnection ex) {
      JMSException jex = new JMSException(ex.getMessage());
      jex.setLinkedException(ex);
      
      throw jex;
    }
    
    catch (EGeneralException ex) {
      JMSException jex = new JMSException(ex.getMessage());
      jex.setLinkedException(ex);
      
      throw jex;
    }
  }
  
  
  
  /**
   * Adds the specified durable subscriber to the session.
   *
   * @param name name that identifies durable subscriber
   * @param sub durable subscriber to add to the session
   */
  
  void addDurableSubscriber(String name, DurableSubscriber sub)
    throws JMSException {
    // put() returns the subscriber previously stored under this name. The new one is already in
    // the table when the old one is unsubscribed.
    DurableSubscriber temp = (DurableSubscriber)durableSubscribers.put(name, sub);
    if (temp != null)
	unsubscribeReplacedSubscriber(temp);
  }
  
  
  
  /**
   * Adds the specified subscriber to the internal
   * list of non-durable subscribers of the session.
   *
   * @param sub subscriber to add to the list of subscribers
   */
  
  void addSubscriber(TopicSubscriber sub)
  {
    topicSubscribers.addElement(sub);
  }
  
  
  
  /**
   * Adds the specified publisher to the internal
   * list of publishers of the session.
   *
   * @param pub publisher to add to the list of publishers
   */
  
  void  addPublisher(TopicPublisher pub)
  {
    topicPublishers.addElement(pub);
  }
  
  
  
  /**
   * Releases all resources associated with this session object,
   * closing all its publishers and subscribers including durable subscribers.
   *
   * @exception JMSException if JMS fail to close session or
   * for some internal error.
   *
   * @see javax.jms.Session#close
   */
  
  public void close()
    throws JMSException {
    // Every step below runs even if an earlier one fails; only the first failure is thrown, after
    // the disconnect.
    Enumeration en;
    JMSException first_exception = null;
    
    // remove the topic session from the parent connection
    connection.removeConnection(zConnection);
    ((TopicConnection)connection).removeSession(this);
    
    try {
      stopDeliveries();
    }
    
    // catch JMSException
    catch (JMSException ex) {
      first_exception = ex;
    }
    
    // Iterates over a copy, so subscribers that remove themselves from the session while closing
    // do not disturb the enumeration.
    en = ((Hashtable)durableSubscribers.clone()).elements();
    
    while (en.hasMoreElements())
      {
	DurableSubscriber durSuber = (DurableSubscriber)en.nextElement();
	
	try {
	  durSuber.close();
	}
	catch (JMSException ex) {
	  if (first_exception == null)
	    first_exception = ex;
	}
      }
    
    // Works on a copy because TopicSubscriber.close() calls removeSubscriber on this session.
    en = ((Vector)topicSubscribers.clone()).elements();
    
    while (en.hasMoreElements())
      {
	
	TopicSubscriber msgSuber = (TopicSubscriber)en.nextElement();
	
	try {
	  msgSuber.close();
	}
	catch (JMSException ex) {
	  if (first_exception == null)
	    first_exception = ex;
	}
      }
    
    // Works on a copy so that publishers removed during close do not disturb the enumeration.
    en = ((Vector)topicPublishers.clone()).elements();
    
    while (en.hasMoreElements())
      {
	TopicPublisher pubber = (TopicPublisher)en.nextElement();
	
	try {
	  pubber.close();
	}
	catch (JMSException ex) {
	  if (first_exception == null)
	    first_exception = ex;
	}
      }
    
    // if session is in transacted mode
    if (getTransacted())
      {
	// Uncommitted work of a transacted session is rolled back, never committed, on close.
	try {
	  // rollback the last incomplete transaction
	  clientSession.rollbackWork();
	}
	// catch EGeneralException
	catch (EGeneralException ex)
	  {
	    if (first_exception == null)
	      {
		first_exception = new JMSException(ex.getMessage());
		first_exception.setLinkedException(ex);
	      }
	  }
      }
    
    // disconnect internal Connection object immediately of its parent
    // send the disconnect message to the server and immediately
    // return control back to the client program
    try {
      zConnection.disconnect(true);
    }
    catch (EGeneralException ex) {
      if (first_exception == null) {
	first_exception = new JMSException(ex.getMessage());
	first_exception.setLinkedException(ex);
      }
    }
    
    // if first_exception is not null
    if (first_exception != null)
      throw first_exception;
  }
  
  
  
  /**
   * Creates a durable subscriber for a Topic.
   *
   * @param topic topic to subscribe to
   * @param name a unique identifier within client ID
   *
   * @return created durable subscriber
   *
   * @exception JMSException internal error
   *
   * @see TopicSubscriber
   */
  
  public javax.jms.TopicSubscriber
    createDurableSubscriber(javax.jms.Topic topic, String name)
    throws JMSException {   
    return new DurableSubscriber(connection, this, name, topic);
  }
  
  
  
  /**
   * Creates a durable subscriber for a Topic specifying a message
   * selector and the noLocal flag.
   *
   * @param topic topic to subscribe to
   * @param name a unique identifier within client ID
   * @param messageSelector message selector
   * @param noLocal flag indicating if suppressing local traffic from
   * subscriber's connection
   *
   * @return created durable subscriber
   *
   * @exception JMSException internal error
   *
   * @see TopicSubscriber
   */
  
  public javax.jms.TopicSubscriber
    createDurableSubscriber(javax.jms.Topic topic, String name,
			    String messageSelector, boolean noLocal)
    throws JMSException {   
    return new DurableSubscriber(connection, this, name, topic, 
				  messageSelector, noLocal);
  }
  
  
  
  /**
   * Create a TopicPublisher for the specified Topic.
   *
   * @param topic topic to publish to
   *
   * @return the created publisher
   *
   * @exception JMSException internal error
   *
   * @see TopicPublisher
   */

  public javax.jms.TopicPublisher createPublisher(javax.jms.Topic topic)
    throws JMSException {
    return new TopicPublisher(this, topic);
  }
  
  
  
  /**
   * Create a subscriber for the specified Topic.
   *
   * @param topic topic to subscribe to
   *
   * @return the created subscriber
   *
   * @exception JMSException internal error
   *
   * @see TopicSubscriber
   */
  
  public javax.jms.TopicSubscriber createSubscriber(javax.jms.Topic topic)
    throws JMSException {
    return new TopicSubscriber(this, topic);
  }
  
  
  
  /**
   * Create a subscriber for the specified Topic and message selector.
   * 
   * @param topic topic to subscribe to
   * @param selector string specifying the message selector expression
   * @param noLocal flag indicating if suppressing local traffic from
   * subscriber's connection
   *
   * @return the created subscriber
   *
   * @exception JMSException internal error
   *
   * @see TopicSubscriber
   */
  
  public javax.jms.TopicSubscriber createSubscriber(javax.jms.Topic topic,
						    String selector,
						    boolean noLocal)
    throws JMSException {
    return new TopicSubscriber(this, topic, selector, noLocal);
  }
  
  
  
  /**
   * Create a temporary topic for this TopicSession.
   *
   * @return the temporary topic
   *
   * @exception JMSException internal error
   *
   * @see TemporaryTopic
   */
  
  public javax.jms.TemporaryTopic createTemporaryTopic()
    throws JMSException {
    return new TemporaryTopic(this);
  }
  
  
  
  /**
   * Create a topic with the specified name.
   *
   * @param topicName topic name
   *
   * @return the topic
   *
   * @exception JMSException internal error
   *
   * @see Topic
   */
  
  public javax.jms.Topic createTopic(String topicName)
    throws JMSException {
    return new Topic(topicName);
  }
  
  
  
  // JMS 1.1 Session methods: producers and consumers are publishers and subscribers; queues
  // belong to a QueueSession.
  
  public javax.jms.MessageProducer createProducer(javax.jms.Destination destination)
    throws JMSException {
    return createPublisher((javax.jms.Topic)destination);
  }
  
  public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination)
    throws JMSException {
    return createSubscriber((javax.jms.Topic)destination);
  }
  
  public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination,
						  String selector)
    throws JMSException {
    return createSubscriber((javax.jms.Topic)destination, selector, false);
  }
  
  public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination,
						  String selector,
						  boolean noLocal)
    throws JMSException {
    return createSubscriber((javax.jms.Topic)destination, selector, noLocal);
  }
  
  public javax.jms.Queue createQueue(String queueName)
    throws JMSException {
    throw new javax.jms.IllegalStateException(prAccessor.getString("MSG_DEST_NOT_TOPIC"));
  }
  
  public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue)
    throws JMSException {
    throw new javax.jms.IllegalStateException(prAccessor.getString("MSG_DEST_NOT_TOPIC"));
  }
  
  public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue, String selector)
    throws JMSException {
    throw new javax.jms.IllegalStateException(prAccessor.getString("MSG_DEST_NOT_TOPIC"));
  }
  
  public javax.jms.TemporaryQueue createTemporaryQueue()
    throws JMSException {
    throw new javax.jms.IllegalStateException(prAccessor.getString("MSG_DEST_NOT_TOPIC"));
  }
  
  
  /**
   * Removes the specified durable subscriber from the session.
   *
   * @param name name that identifies durable subscriber
   */
  
  void removeDurableSubscriber(String name)
  {
    durableSubscribers.remove(name);
  }
  
  
  
  /**
   * Removes the specified subscriber from the session.
   *
   * @param sub subscriber to remove
   */
  
  void removeSubscriber(TopicSubscriber sub)
  {
    topicSubscribers.removeElement(sub);
  }
  
  
  
  /**
   * Removes the specified publisher from the session.
   *
   * @param pub publisher to remove
   */
  
  void removePublisher(TopicPublisher pub)
  {
    topicPublishers.removeElement(pub);
  }
  
  
  
  /**
   * Main thread processing routine for each session.
   *
   */
  
  public void run()
  {
    // The loop ends when the thread is interrupted or when it is no longer the session's delivery
    // thread.
    Enumeration en;
    
    // while the current thread isn't interrupted and
    // is equal to the session delivery thread
    while (!Thread.interrupted() && deliveryThread == Thread.currentThread())
      {
	try {
	  // wait for available messages
	  waitForAvailable();
	  
	  // In each pass, non-durable subscribers are served before durable ones.
	  en = topicSubscribers.elements();
	  
	  while (en.hasMoreElements())
	    {
	      deliverMessage((TopicSubscriber)en.nextElement());
	    }
	  
	  en = durableSubscribers.elements();
	  
	  while (en.hasMoreElements())
	    {
	      deliverMessage((DurableSubscriber)en.nextElement());
	    }
	  
	} // try
	
	// catch InterruptedException
	catch (InterruptedException ex)
	  {
	    // Interruption while waiting ends the thread without printing anything.
	    return;
	  }
	
	// catch anything else
	catch (Throwable ex) {
	  // Any other failure is printed and the loop goes on, so one failing delivery does not stop
	  // delivery for the session.
	  ex.printStackTrace();
	}
	
	// yield thread for the client programs
	Thread.yield();
	
      } // while ...
    
  } // run method
  
  public void setFlowControlDisabled(boolean flowControlDisabled)
  {
    // Applies to this session's internal connection only.
    zConnection.setFlowControlDisabled(flowControlDisabled);
  }
  
  /**
   * Package-protected method that starts publish/subscribe delivieres to the 
   * internal Connection object
   *
   * @exception JMSException
   */
  
  void startDeliveries()
    throws JMSException
  {
    // If starting the connection fails, durable subscribers are still resumed. Only the first
    // failure is thrown, after all steps have run.
    JMSException first_exception = null;
    Enumeration en;
    
    try {
      zConnection.startDelivery();
    }
    
    // if there is an unusable connection
    catch (EUnusableConnection ex)
      {
        first_exception = new JMSException(ex.getMessage());
        first_exception.setLinkedException(ex);
      }
    
    // if there is a newtork failure
    catch (ENetworkFailure ex)
      {
        first_exception = new JMSException(ex.getMessage());
        first_exception.setLinkedException(ex);
      }
    
    // if there is a security policy violation
    catch (ESecurityPolicyViolation ex)
      {
        // A security policy violation is reported as JMSSecurityException; every other failure is
        // reported as a plain JMSException.
        first_exception = new JMSSecurityException(ex.getMessage());
        first_exception.setLinkedException(ex);
      }
    
    // catch EGeneralException
    catch (EGeneralException ex)
      {
	first_exception = new JMSException(ex.getMessage());
	first_exception.setLinkedException(ex);
      }
    
    en = ((Hashtable)durableSubscribers.clone()).elements();
    
    while (en.hasMoreElements())
      {
	DurableSubscriber suber = (DurableSubscriber)en.nextElement();
	
	try {
	  suber.resumeDelivery();
	}
	catch (JMSException ex) {
	  if (first_exception == null)
	    first_exception = ex;
	}
      }
    
    // if the current session working mode is Asynch. mode
    if (listenerMode == MODE_ASYNC)
      // start the delivery thread
      startDeliveryThread();
    
    // if the first_exception is not null
    if (first_exception != null)
      throw first_exception;
  }
  
  
  
  /**
   * Package-protected method that stops publish/subscribe delivieres from the
   * internal Connection object
   *
   * @exception JMSException
   */
  
  void stopDeliveries()
    throws JMSException
  {
    // The reverse order of startDeliveries: the delivery thread is stopped before the connection
    // stops delivering and durable subscribers are paused.
    JMSException first_exception = null;
    Enumeration en;
    
    // if the current session working mode is Asynch. mode
    if (listenerMode == MODE_ASYNC)
      // stop the delivery thread
      stopDeliveryThread();
    
    try {
      zConnection.stopDelivery();
    }
    
    // if there is an unusable connection
    catch (EUnusableConnection ex)
      {
        first_exception = new JMSException(ex.getMessage());
        first_exception.setLinkedException(ex);
      }
    
    // if there is a newtork failure
    catch (ENetworkFailure ex)
      {
        first_exception = new JMSException(ex.getMessage());
        first_exception.setLinkedException(ex);
      }
    
    // if there is a security policy violation
    catch (ESecurityPolicyViolation ex)
      {
        first_exception = new JMSSecurityException(ex.getMessage());
        first_exception.setLinkedException(ex);
      }
    
    // catch EGeneralException
    catch (EGeneralException ex)
      {
	first_exception = new JMSException(ex.getMessage());
	first_exception.setLinkedException(ex);
      }
    
    en = ((Hashtable)durableSubscribers.clone()).elements();
    
    while (en.hasMoreElements())
      {
	DurableSubscriber suber = (DurableSubscriber)en.nextElement();
	
	try {
	  suber.pauseDelivery();
	}
	catch (JMSException ex) {
	  if (first_exception == null)
	    first_exception = ex;
	}
      }
    
    // if exception is not null
    if (first_exception != null)
      throw first_exception;
  }
  
  
  
  /**
   * Unsubscribe the durable subscriber with the specified
   * durable subscriber identifier from the server.
   *
   * @param name name that identifies durable subscriber
   *
   * @exception JMSException if JMS fail to unsubscribe the
   * durable subscriber or for some internal error.
   *
   */
  
  public void unsubscribe(String name)
    throws JMSException {
    // Passed unchanged to getSubscriptions to list the subscriptions of the temporary connection.
    String topic = "#";
    progress.message.zclient.Connection tempConnection = null;
    
    // compose real topic name for the specified subscriber name
    name = new StringBuffer("$DURABLE$").
      append(clientId).
	append("$").append(name).toString();
    
    // Example of the composed name: client id "c1" and name "sub" give "$DURABLE$c1$sub". The
    // temporary connection is opened under that name.
    try {
      // create a temporary zclient Connection object
      tempConnection = new progress.message.zclient.Connection(
							       name,
							       null,
							       new TopicSessionMessageHandler(this));
      // create a temportary connection to the server using the specified
      // application id and client id
      // first save the client id generated by the current connection
      long cid = zConnection.getClientId();
      // Reuses this session's client id, so the server sees the same client that created the
      // durable subscription.
      tempConnection.connect(connection.clientConnection, cid);
      
      // get the list of durable subscriptions
      Subscription[] subs = tempConnection.getSubscriptions(topic);
      
      // cancel the durable subscription if there is exactly one
      if (subs.length == 1) {
	subs[0].cancel();
      }
      
      // disconnect temporary connection to the server
      tempConnection.disconnect(false);
    }
    
    // catch EUserAlreadyConnected
    catch (EUserAlreadyConnected ex) {
      // Every failure path cleans up the temporary connection, and then rethrows as JMSException
      // with the cause linked.
      if (tempConnection != null) { // clean up the temporary connection
	tempConnection.cleanUp();
      }
      // create exception object
      JMSException jmse =  new JMSException(
					    prAccessor.getString("DUR_SUB_ALREADY_ACTIVE"));
      jmse.setLinkedException(ex);
      throw jmse;
    }
    
    // catch EInvalidApplicationId
    catch (EInvalidApplicationId ex) {
      if (tempConnection != null) { // clean up the temporary connection
	tempConnection.cleanUp();
      }
      // create exception object
      JMSException jmse =  new JMSException(ex.getMessage());
      jmse.setLinkedException(ex);
      throw jmse;
    }
    
    // catch EDefaultHandlerNotSet
    catch (EDefaultHandlerNotSet ex) {
      if (tempConnection != null) { // clean up the temporary connection
	tempConnection.cleanUp();
      }
      // create exception object
      JMSException jmse =  new JMSException(ex.getMessage());
      jmse.setLinkedException(ex);
      throw jmse;
    }
    
    // catch EInvalidUserId
    catch (EInvalidUserId ex) {
      if (tempConnection != null) { // clean up the temporary connection
	tempConnection.cleanUp();
      }
      // create exception object
      JMSException jmse =  new JMSException(ex.getMessage());
      jmse.setLinkedException(ex);
      throw jmse;
    }
    
    // catch EGeneralException
    catch (EGeneralException ex) {
      if (tempConnection != null) { // clean up the temporary connection
	tempConnection.cleanUp();
      }
      // create exception object
      JMSException jmse =  new JMSException(ex.getMessage());
      jmse.setLinkedException(ex);
      throw jmse;
    }
  } // unsubscribe
  
  
  
  /**
   * Private method for internal use.
   * Unsubscribes the durable subscriber that was replaced
   * under the same name.
   *
   * @param sub the replaced durable subscriber
   */
  
  private void unsubscribeReplacedSubscriber(DurableSubscriber sub)
    throws JMSException {
    // Unsubscribes a durable subscriber that a new one replaced under the same name. A security
    // violation is reported here as a plain JMSException, not as JMSSecurityException.
    try {
      sub.unsubscribe();
    }
    
    // if Connection is not in connected state
    catch (ENotConnected ex) {
      JMSException j_ex = new JMSException(ex.getMessage());
      j_ex.setLinkedException(ex);
      
      throw j_ex;
    }
    
    // catch failure
    catch (ENetworkFailure ex) {
      JMSException j_ex = new JMSException(ex.getMessage());
      j_ex.setLinkedException(ex);
      
      throw j_ex;
    }
    
    // if there is a security policy violation
    catch (ESecurityPolicyViolation ex) {
      JMSException j_ex = new JMSException(ex.getMessage());
      j_ex.setLinkedException(ex);
      
      throw j_ex;
    }
    
    // catch EGeneralException
    catch (EGeneralException ex) {
      JMSException j_ex = new JMSException(ex.getMessage());
      j_ex.setLinkedException(ex);
      
      throw j_ex;
    }
    
  } // unsubscribeReplacedSubscriber
  
  
} // class TopicSession
