package progress.message.jclient;

import java.io.StringReader;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.jclient.parser.ParseException;
import progress.message.jclient.parser.Selector;
import progress.message.jclient.parser.TokenMgrError;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Subscription;

/**
 * Non-durable topic subscriber. At construction it subscribes on the session's client session and
 * binds a handler for the topic name.
 */
public class TopicSubscriber extends MessageConsumer
  implements javax.jms.TopicSubscriber {
  boolean noLocal = false;
  javax.jms.Topic topic;
  private IMessageHandler messageHandler;
  private Subscription subscription;

  public TopicSubscriber(TopicSession session, javax.jms.Topic destination)
    throws JMSException {
    this(session, destination, null, false);
  }
  
  /**
   * TopicSubscriber constructor.
   *
   * @param session session that creates subscriber
   * @param destination topic destination
   * @param selector message selector for the subscriber
   * @param noLocal flag
   *
   * @exception JMSException if internal error
   */

  public TopicSubscriber(TopicSession session, javax.jms.Topic destination,
			 String selector,
			 boolean noLocal)
    throws JMSException {
    super(session);
    
    // Routed destinations are rejected before any subscription is made. A null destination skips
    // this check.
    if(destination != null && DestinationUtil.isRoutedDestination(destination))
    {
      throw new InvalidDestinationException(prAccessor.getString("TOPICSUBSCRIBER_CANNOT_USE_REMOTE_TOPIC"));
    }
    
    try {
      this.messageHandler = new TopicSubscriberMessageHandler(this);
      selectorString = selector;
      
      // if there is a specified selector
      if (selectorString != null)
	{
	  // The selector is parsed here, so a bad expression fails creation with
	  // InvalidSelectorException. A null selector means no selector.
	  StringReader reader = new StringReader(selector);
	  this.selector = new Selector(reader).MessageSelector();
	}
      
      this.noLocal = noLocal;
      this.topic = destination;

      // Subscribe comes before bind. The subscriber joins the session list only after both
      // succeed, so a failed constructor leaves nothing registered in the session.
      this.subscription = this.session.clientMessageHandler.getSession().subscribe(this.topic.getTopicName());
      this.session.clientMessageHandler.bind(this.topic.getTopicName(), messageHandler);

      // add the newly created subscriber to the session
      session.addSubscriber(this);
    }
    
    catch (ParseException ex) {
      JMSException jex =
	new InvalidSelectorException(ex.getMessage());
      jex.setLinkedException(ex);
      
      throw jex;
    }    
    
    catch (TokenMgrError ex) {
      // if there is a TokenMgrError
      JMSException jmse = new InvalidSelectorException(ex.getMessage());
      throw jmse;
    }
        
    // if there is a security policy violation
    catch (ESecurityPolicyViolation ex)
      {
	JMSException jex = new JMSException(ex.getMessage());
	jex.setLinkedException(ex);
	throw jex;
      }
    
    // catch EParameterIsNull
    catch (EParameterIsNull ex)
      {
	JMSException jex = new JMSException(ex.getMessage());
	jex.setLinkedException(ex);
	throw jex;
      }
    
    // catch EInvalidSubjectSyntax
    catch (EInvalidSubjectSyntax ex)
      {
        JMSException jex = new JMSException(ex.getMessage());
        jex.setLinkedException(ex);
        throw jex;
      }

    // catch ENetworkFailure
    catch (ENetworkFailure ex)
      {
	JMSException jex = new JMSException(ex.getMessage());
	jex.setLinkedException(ex);
	throw jex;
      }
    
    catch (EUnusableConnection ex)
      {
	JMSException jex = new JMSException(ex.getMessage());
	jex.setLinkedException(ex);
	throw jex;
      }
    
    // catch EGeneralException
    catch (EGeneralException ex)
      {
	JMSException jex = new JMSException(ex.getMessage());
	jex.setLinkedException(ex);
	throw jex;
      }
  }

  void dispatchEnvelope(Envelope msgEnv)
			       throws JMSException {
    // Envelopes dispatched to this subscriber are acknowledged through its protocol session.
    acknowledgeInSession(msgEnv, this.protocolSession);
  }
  
  
  
  /**
   * Close prevents further messages from being delivered to the subscriber.
   *
   * @exception JMSException if JMS fail to close subscriber or
   * for some internal error.
   *
   * @see javax.jms.MessageConsumer#close
   */
  
  public void close()
    throws JMSException {
    // prevent further Messages from being delivered to the subscriber
    closed = true;
    
    // closed is set first, so the receive methods throw from now on. Emptying the queue and
    // calling notifyAll wakes any receive blocked on it.
    try {
      // synchronize against the message queue
      synchronized (getMessageQueue()) {
	// remove all messages from the message queue
	// of entered subscriber
	      getMessageQueue().removeAllMessages();
	      getMessageQueue().notifyAll();
      } // synchronized block
      
      // unregister current subscriber from the list of session's subscribers
      ((TopicSession) session).removeSubscriber(this);

      // unsubscribe from server for cleanup
      subscription.cancel();
      // Order: leave the session list, cancel the server subscription, then unbind the handler. A
      // failure in cancel skips the unbind.
      session.clientMessageHandler.unbind(this.topic.getTopicName(), this.messageHandler);
    }
    
    // if there is a parameter with a null value
    // catch EParameterIsNull
    catch (EParameterIsNull ex)
      {
	JMSException jex = new JMSException(ex.getMessage());
	jex.setLinkedException(ex);
	throw jex;
      }
    
    // if there is a failure in networking
    // catch ENetworkFailure
    catch (ENetworkFailure ex)
      {
	JMSException jex = new JMSException(ex.getMessage());
	jex.setLinkedException(ex);
	throw jex;
      }
      
    // if there is a security policy violation
    catch (ESecurityPolicyViolation ex)
      {
	JMSException jex = new JMSException(ex.getMessage());
	jex.setLinkedException(ex);
	throw jex;
      }
    
    // catch EGeneralException
    catch (EGeneralException ex)
      {
	JMSException jex = new JMSException(ex.getMessage());
	jex.setLinkedException(ex);
	throw jex;
      }
    
  } // close method
  
  
  
  /**
   * Creates a JMS Message from the specified Envelope
   * and marks its properties and body read-only.
   *
   * @param env the specified Envelope object
   *
   * @return the Message object
   *
   * @exception JMSException if fail to create Message from the specified
   * Envelope.
   *
   * @see Message
   */
  
  private Message toMessage(Envelope env)
    throws JMSException {
    // create Message object from the specified Envelope
    Message msg = Message.fromEnvelope(env);
    
    // set read-only properties flag
    msg.setPropertiesReadOnly(true);
    
    // set read-only body flag
    msg.setBodyReadOnly(true);
    
    // return the created JMS Message
    return msg;
  }
  
  
  
  /**
   * Get the NoLocal attribute for the subscriber.
   * The noLocalFlag is specified at the creation of the subscriber.
   *
   * @return the NoLocal flag
   *
   * @exception JMSException if fail to get NoLocal flag.
   */
  
  public boolean getNoLocal()
    throws JMSException {
    return noLocal;
  }
  
  
  
  /**
   * Get the Topic associated with this subscriber.
   *
   * @return <CODE>Topic</CODE>
   *
   * @exception JMSException if fail to get Topic.
   */
  
  public javax.jms.Topic getTopic()
    throws JMSException {
    return this.topic;
  }
  
  
  
  /**
   * Receive the next message produced for this subscriber.
   *
   * @exception JMSException if fail to get next message or
   * subscriber closed
   *
   * @see #close
   * @see javax.jms.MessageConsumer#receive
   */
    
  public javax.jms.Message receive() throws JMSException {
    
    // if subscriber was already closed
    if (isClosed())
      throw new JMSException(prAccessor.getString("SUBSCRIBER_CLOSED"),
			     new Integer(-5).toString());
    
    // All three receive variants run the same closed check and report the same code before
    // delegating.
    return super.receive();
    
  } // receive()

  
  
  /**
   * Receive the next message produced for this subscriber
   * within the specified timeout.
   *
   * @exception JMSException if fail to get sending message or
   * subscriber closed
   *
   * @see #close
   * @see javax.jms.MessageConsumer#receive
   */
    
  public javax.jms.Message receive(long timeOut) throws JMSException {
    
    // if subscriber was already closed
    if (isClosed())
      throw new JMSException(prAccessor.getString("SUBSCRIBER_CLOSED"),
			     new Integer(-5).toString());
    
    return super.receive(timeOut);
    
  } // receive(long)

  

  /**
   * Receive the next message if one is ready.
   *
   * @exception JMSException if fail to get next message or
   * subscriber closed
   *
   * @see #close
   * @see javax.jms.MessageConsumer#receive
   */
    
  public javax.jms.Message receiveNoWait() throws JMSException {
    
    // if subscriber was already closed
    if (isClosed())
      throw new JMSException(prAccessor.getString("SUBSCRIBER_CLOSED"),
			     new Integer(-5).toString());
    
    return super.receiveNoWait();
    
  } // receiveNoWait()
 
      

  // Completes the envelope that carried the specified message.
  void notifyDelivered(Message msg)
  {
    completeEnvelope(msg.getEnvelope());
  }



  // reports the envelope as handled
  void completeEnvelope(Envelope env)
  {
    try {
      boolean sessionAck = false;
      
      // A second handlerDone argument of true is passed for acknowledge modes CLIENT_ACKNOWLEDGE
      // and SINGLE_MESSAGE_ACKNOWLEDGE, or for a transacted session.
      if (acknowledgeMode == javax.jms.Session.CLIENT_ACKNOWLEDGE ||
	  acknowledgeMode == Session.SINGLE_MESSAGE_ACKNOWLEDGE)
	{
	  sessionAck = true;
	}
      
      boolean transacted = session.getTransacted();
      
      // call Envelope's handlerDone method
      env.handlerDone(session.clientMessageHandler.isGuaranteed(), 
			    sessionAck || transacted);
    }
    
    // ignore JMS exceptions
    catch (JMSException ex) {}
  }

  /**
   * Package-level access to the private toMessage, which returns a message whose properties and
   * body are read-only.
   */
  static Message toMessageFor(TopicSubscriber sub,
					     Envelope env)
    throws JMSException {
    return sub.toMessage(env);
  }
}
