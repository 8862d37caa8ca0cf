package progress.message.jclient;

import java.io.StringReader;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.ECredentialInUse;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.jclient.parser.ParseException;
import progress.message.jclient.parser.Selector;
import progress.message.jclient.parser.TokenMgrError;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Subscription;

/**
 * A durable subscriber for <code>Topic</code> subscriptions. These receive messages
 * that have been published to the topic.
 * 
 * @see TopicSession
 */
class DurableSubscriber extends MessageConsumer implements javax.jms.TopicSubscriber {
  // maximum length of the application id used for the durable subscription
  public static final int AppIdMaxLength = 1024;


  Connection connection;

  String subscriptionId;

  String subscriptionName;

  javax.jms.Topic topic;

  boolean noLocal = false;

  MessageHandler messageHandler;

  private IMessageHandler topicHandler;

  progress.message.zclient.Connection clientConnection;

  private Subscription subscription;

  DurableSubscriber(Connection connection, Session session, String subscriptionName, javax.jms.Topic topic) throws
    JMSException
  {
    this(connection, session, subscriptionName, topic, null, false);
  }


  /**
   * Constructs a DurableSubscriber object and connects the subscriber with
   * the specified topic.
   * 
   * @param connection The Connection the subscriber is part of.
   * @param session The Session the subscriber is part of.
   * @param subscriptionName The name of the durable subscription
   * @param topic The subject name the subscriber is to subscribe to.
   * @param selectorString The message selector, or null for none
   * @param noLocal The value returned by getNoLocal()
   * @throws JMSException If the javax.jms API fails to connect the Message
   *             consumer due to some internal error.
   */
  public DurableSubscriber(Connection connection, Session session, String subscriptionName, javax.jms.Topic topic,
    String selectorString, boolean noLocal) throws JMSException
  {
    super(session);
    // A routed (remote) topic is refused before any field is set or connection opened, so nothing
    // needs cleaning up on this path.
    if (topic != null && DestinationUtil.isRoutedDestination(topic))
      throw new InvalidDestinationException(prAccessor.getString("DURABLESUBSCRIBER_CANNOT_USE_REMOTE_TOPIC"));
    // Temporary topics cannot back a durable subscription; this check also runs before any
    // connection exists.
    if (topic instanceof javax.jms.TemporaryTopic)
    {
      throw new JMSException(prAccessor.getString("DURABLESUBSCRIPTION_INVALID_TEMP_TOPIC"));
    }
    try
    {
      this.connection = connection;
      this.topic = topic;
      this.subscriptionName = subscriptionName;
      this.noLocal = noLocal;
      this.selectorString = selectorString;
      if (this.selectorString != null)
      {
        // Construct a reader for the string
        StringReader selectorStringStream = new StringReader(selectorString);
        // Parsing happens before the client connection is created, so a bad selector fails with
        // clientConnection still null and the catch blocks skip cleanUp.
        selector = (new Selector(selectorStringStream)).MessageSelector();
      }
      // form durable subscriber name, truncated if it exceeds the application id limit
      String durablePrefix = "$DURABLE$" + this.session.clientId;
      String durableFullName = durablePrefix + "$" + subscriptionName;
      // Names longer than AppIdMaxLength are cut to 1023 characters, one under the limit; two long
      // names sharing their first 1023 characters map to the same id.
      if (durableFullName.length() > AppIdMaxLength)
        durableFullName = durableFullName.substring(0, 1023);
      // The no-op handler is only a placeholder default handler; topic messages go through the
      // MessageHandler bound below.
      clientConnection = new progress.message.zclient.Connection(durableFullName, null, new DurableSubscriberNoOpHandler(this));
      // add the connection to the physical connection
      this.connection.addConnection(clientConnection);
      long sessionId = session.zConnection.getClientId();
      // Connecting with the session's client id ties this durable connection to the owning
      // session.
      clientConnection.connect(this.connection.clientConnection, sessionId);
      // determine if there is an existing subscription
      Subscription[] subscriptions = clientConnection.getSubscriptions("#");
      topicHandler = new DurableSubscriberMessageHandler(this);
      messageHandler = new MessageHandler(null, true);
      // Guaranteed delivery is set before the handler is added, so persistent messages are
      // acknowledged through this handler.
      messageHandler.setGuaranteed(true);
      clientConnection.addMessageHandler(messageHandler);
      // create a persistent label
      Label label = new Label();
      label.setPersistent(true);
      // no existing subscriptions for this durable subscriber -- submit a
      // new one
      if (subscriptions.length == 0)
      {
        // No subscription yet: a new one is submitted on the topic with a persistent label, so
        // messages are kept while the subscriber is offline.
        subscription = messageHandler.getSession().submitSubscription(this.topic.getTopicName(), label);
      }
      // one existing subscription for this durable subscriber
      else if (subscriptions.length == 1)
      {
        // name of topic has changed -- cancel old subscription and
        // submit new one
        if (!subscriptions[0].getSubjectName().equals(this.topic.getTopicName()))
        {
          subscriptions[0].cancel();
          subscription = messageHandler.getSession().submitSubscription(this.topic.getTopicName(), label);
        }
        // name of topic hasn't changed -- use existing subscription
        else
        {
          // Same topic: the existing subscription is reused, keeping messages that built up while
          // inactive.
          subscription = subscriptions[0];
        }
      }
      // multiple existing subscriptions exist for this durable
      // subscriber
      else
      {
        // More than one subscription under one durable name is treated as an error, and the
        // connection is cleaned up before throwing.
        if (clientConnection != null)
          clientConnection.cleanUp();
        throw new JMSException("");
      }
      // bind subscription to the specified subject name
      messageHandler.bind(this.topic.getTopicName(), topicHandler);
      ((TopicSession) session).addDurableSubscriber(subscriptionName, this);
      // if the shared connection has been started, start delivery
      if (this.connection.isStarted())
      {
        clientConnection.startDelivery();
      }
    } catch (EDefaultHandlerNotSet e)
    {
      if (clientConnection != null)
        clientConnection.cleanUp();
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (EInvalidSubjectSyntax e)
    {
      if (clientConnection != null)
        clientConnection.cleanUp();
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (ENetworkFailure e)
    {
      if (clientConnection != null)
        clientConnection.cleanUp();
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (EBrokerVersionMismatch e)
    {
      if (clientConnection != null)
        clientConnection.cleanUp();
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (EParameterIsNull e)
    {
      if (clientConnection != null)
        clientConnection.cleanUp();
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (EConnectionLimitExceeded e)
    {
      if (clientConnection != null)
        clientConnection.cleanUp();
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (ECredentialInUse e)
    {
      if (clientConnection != null)
        clientConnection.cleanUp();
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (EUnknownBrokerHost e)
    {
      if (clientConnection != null)
        clientConnection.cleanUp();
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (EAlreadyConnected e)
    {
      if (clientConnection != null)
        clientConnection.cleanUp();
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (EInauthenticBroker e)
    {
      if (clientConnection != null)
        clientConnection.cleanUp();
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (EUserAlreadyConnected e)
    {
      // This case gets its own message because another client already holds this durable
      // subscription.
      if (clientConnection != null)
        clientConnection.cleanUp();
      JMSException jmse = new JMSException(prAccessor.getString("DUR_SUB_ALREADY_ACTIVE"));
      jmse.setLinkedException(e);
      throw jmse;
    } catch (EAnonymousConnectionDisallowed e)
    {
      if (clientConnection != null)
        clientConnection.cleanUp();
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (EInvalidApplicationId e)
    {
      if (clientConnection != null)
        clientConnection.cleanUp();
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (EPasswordExpired e)
    {
      if (clientConnection != null)
        clientConnection.cleanUp();
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (EUnusableConnection e)
    {
      if (clientConnection != null)
        clientConnection.cleanUp();
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (ESecurityPolicyViolation e)
    {
      if (clientConnection != null)
        clientConnection.cleanUp();
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (ESecurityGeneralException e)
    {
      if (clientConnection != null)
        clientConnection.cleanUp();
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (ParseException e)
    {
      if (clientConnection != null)
        clientConnection.cleanUp();
      JMSException jmse = new InvalidSelectorException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (TokenMgrError e)
    {
      if (clientConnection != null)
        clientConnection.cleanUp();
      JMSException jmse = new InvalidSelectorException(e.getMessage());
      throw jmse;
    } catch (EGeneralException e)
    {
      if (clientConnection != null)
        clientConnection.cleanUp();
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    }
  }


  /**
   * Transacted sessions acknowledge through the session's protocol session, which holds the
   * transaction; other sessions acknowledge through the handler's session.
   */
  void dispatchEnvelope(Envelope envelope) throws JMSException {
    if (session.getTransacted())
    {
      acknowledgeEnvelope(envelope);
    }
    else if (!closed)
    {
      acknowledgeInSession(envelope, messageHandler.getSession());
    }
  }

  /**
   * Since a provider may allocate some resources on behalf of a <code>TopicSubscriber</code>
   * outside the JVM, clients should close them when they are not needed. Relying on
   * garbage collection to eventually reclaim these resources may not be timely enough.
   *
   * @throws JMSException If the JMS provider fails to close the subscriber due to
   *                      some internal error.
   */
  public void close() throws JMSException {
    // Marked closed first so work racing with the shutdown sees the consumer as closed.
    closed = true;
    connection.removeConnection(clientConnection);
    boolean deliveryStarted = false;
    // Session delivery is paused while unbinding and draining, and restarted at the end only if it
    // was running before.
    if (session.hasDeliveryThread()) {
      deliveryStarted = true;
      ((TopicSession) session).stopDeliveries();
    }
    // Unbinding before the queue is drained stops new messages from arriving after the clear.
    messageHandler.unbind(topic.getTopicName());
    try {
      // discard any messages that were received after the consumer was closed
      synchronized (getMessageQueue()) {
        getMessageQueue().removeAllMessages();
        getMessageQueue().notifyAll();
      }
      ((TopicSession) session).removeDurableSubscriber(subscriptionName);
      clientConnection.removeMessageHandler(messageHandler);
      // Disconnect(false) leaves the durable subscription on the broker; only unsubscribe cancels
      // it.
      clientConnection.disconnect(false);
    } catch (ESecurityPolicyViolation e) {
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (EUnusableConnection e) {
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (ENotConnected e) {
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (ENetworkFailure e) {
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (EDefaultHandlerNotSet e) {
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (EGeneralException e) {
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } finally {
      // the session's other consumers go on receiving even when the disconnect failed
      if (deliveryStarted) {
        ((TopicSession) session).startDeliveries();
      }
    }
  }

  private Message createMessage(Envelope envelope) throws JMSException {
    Message message = Message.fromEnvelope(envelope);
    // Received messages are read-only in both properties and body, as JMS requires.
    message.setPropertiesReadOnly(true);
    message.setBodyReadOnly(true);
    return message;
  }

  public boolean getNoLocal() throws JMSException {
    return noLocal;
  }

  public javax.jms.Topic getTopic() throws JMSException {
    return topic;
  }

  void notifyDelivered(Message message) {
    completeEnvelope(message.getEnvelope());
  }

  /**
   * Errors while reading session state are swallowed, so the envelope is then simply not marked
   * done.
   */
  void completeEnvelope(Envelope envelope) {
    // tell the envelope its handler is done; acknowledge for these modes or when transacted
    try {
      // SINGLE_MESSAGE_ACKNOWLEDGE is acknowledged the same way as CLIENT_ACKNOWLEDGE.
      boolean clientAck = acknowledgeMode == javax.jms.Session.CLIENT_ACKNOWLEDGE
        || acknowledgeMode == Session.SINGLE_MESSAGE_ACKNOWLEDGE;
      boolean transacted = session.getTransacted();

      // The second flag means acknowledgement is deferred to the client or the transaction instead
      // of being implicit.
      envelope.handlerDone(messageHandler.isGuaranteed(), clientAck || transacted);
    } catch (JMSException e) {
      return;
    }
  }

  void resumeDelivery() throws JMSException {
    try {
      clientConnection.startDelivery();
    } catch (EUnusableConnection e) {
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (ENetworkFailure e) {
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (ESecurityPolicyViolation e) {
      JMSException jmse = new JMSSecurityException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (EGeneralException e) {
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    }
  }

  void pauseDelivery() throws JMSException {
    try {
      clientConnection.stopDelivery();
    } catch (EUnusableConnection e) {
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (ENetworkFailure e) {
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (ESecurityPolicyViolation e) {
      JMSException jmse = new JMSSecurityException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    } catch (EGeneralException e) {
      JMSException jmse = new JMSException(e.getMessage());
      jmse.setLinkedException(e);
      throw jmse;
    }
  }

  /**
   * Cancels the subscription.
   * 
   * @throws JMSException
   * @throws ENetworkFailure
   * @throws ENotConnected
   * @throws ESecurityPolicyViolation
   * @throws EGeneralException
   */
  void unsubscribe() throws JMSException, ENetworkFailure, ENotConnected, ESecurityPolicyViolation, EGeneralException {
    // Cancelling removes the subscription and its stored messages on the broker; the subscriber
    // should already be closed.
    subscription.cancel();
  }

  /**
   * Static access lets other classes build read-only messages without reaching the private method.
   */
  static Message createMessageFor(DurableSubscriber subscriber, Envelope envelope) throws JMSException {
    return subscriber.createMessage(envelope);
  }
}
