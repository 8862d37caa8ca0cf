/*
 * Browses a queue in the JMS queue-browser sense over a connection of its own. It sends an open
 * request to the admin subject for the queue and selector, then asks for messages in batches with
 * one reused queue-get envelope. Messages and the end-of-browse signal reach handlers bound to the
 * queue subject and to a per-client end-of-browse subject. Those handlers and the enumeration
 * share the buffer, the outstanding count and the ended flag through the static accessors. close
 * sends a close request, cancels both subscriptions, wakes buffer waiters and disconnects.
 */
package progress.message.jclient;

import java.io.IOException;
import java.util.Enumeration;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.util.QueueUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Mgram;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subscription;

public class QueueBrowser implements javax.jms.QueueBrowser
{
  Session session;
  javax.jms.Queue queue;
  private MessageHandler messageHandler;
  progress.message.zclient.Connection connection;
  private QueueConnection queueConnection;
  String messageSelector;

  private Subscription browseSubscription;

  // end-of-browse subscription.
  private  Subscription endSubscription;

  private IMessageHandler browseHandler;
  private IMessageHandler endHandler;
  private String applicationId;    // client application id.
  private String effectiveUid;

  private int outstanding; // the number of un-ACKed un-queued messages.
  /**
   * Read from the system properties "threshold" and "count" at construction, defaulting to 0 and
   * 1; a non-numeric value makes Integer.parseInt throw NumberFormatException, so no browser is
   * created.
   */
  private int threshold = Integer.parseInt(System.getProperty("threshold","0"));
  private int batchSize = Integer.parseInt(System.getProperty("count","1"));

  // we use a single message, reused, for replenishing the queue.
  private progress.message.zclient.Message prefetchMessage;
  private Envelope  prefetchEnvelope;

  /**
   * The buffer's monitor also guards outstanding in publishIfRoom and is notified after each batch
   * request and on close.
   */
  QueueBrowserMessageQueue messageBuffer = 
    new QueueBrowserMessageQueue(this);

  boolean closed = false;

  /**
   * Changed and read only through setBrowseEnded and isBrowseEnded.
   */
  private boolean browseEnded = false;

  public QueueBrowser(QueueSession session, javax.jms.Queue queue) throws JMSException
  {
     this(session, queue, null);
  }

  /**
   * Routed queues are rejected before any connection work starts, so that case needs no cleanup.
   */
  public QueueBrowser(QueueSession session, javax.jms.Queue queue, String selector) throws JMSException
  {
     // routed (remote) queues cannot be browsed
     if ((queue != null) && DestinationUtil.isRoutedDestination(queue))
     {
        throw new InvalidDestinationException(prAccessor.getString("QUEUEBROWSER_CANNOT_USE_REMOTE_QUEUE"));
     }

     this.session = session;
     queueConnection = (QueueConnection)session.connection;
     this.messageSelector = selector;

     try
     {
        this.queue = queue;
        queueConnection.incrementCreatedTempQueueCount();

        // Create the message handler
        messageHandler = new QueueBrowserHandler(this);

        // Enable guaranteed delivery
        messageHandler.setGuaranteed(true);

        // A dedicated connection named "$QB$" carries the browse traffic; it is registered with
        // the owning QueueConnection and connected over its client connection before delivery
        // starts.
        connection = new progress.message.zclient.Connection("$QB$", null, messageHandler);

        queueConnection.addConnection(connection);

        connection.connect(queueConnection.clientConnection);

        applicationId = connection.getApplicationId();
        effectiveUid = connection.getEffectiveUid();

        // Start delivery of messages by the messageHandler

        connection.startDelivery();

        browseHandler = new QueueBrowserMessageHandler(this);
        
        String QSubject = getQueueSubject(this.queue.getQueueName());
        // The dead message queue is browsed through the wildcard subject "$Q.#" rather than its
        // own subject.
        if(QSubject.equals("$Q.SonicMQ.deadMessage"))
          QSubject= "$Q.#";
        browseSubscription = messageHandler.getSession().subscribe(QSubject);
        messageHandler.bind(QSubject, browseHandler);

        try {
            // The open request goes out only after the queue subject is subscribed and bound, and
            // the session learns of the browser only once the open succeeds.
            sendOpenBrowser(selector);
        } catch (JMSException e) {
            // A refused open leaves nothing registered or connected, as in QueueReceiver.
            queueConnection.removeConnection(connection);
            connection.disconnect(true);
            throw e;
        }
        session.addBrowser(this);

        String endOfBrowse = getEndOfBrowseSubject();
        endHandler = new EndOfBrowseHandler(this);
        endSubscription = messageHandler.getSession().subscribe(endOfBrowse);
        messageHandler.bind(endOfBrowse, endHandler);

        initPrefetch();
        // The first batch request is sent once both subscriptions and the prefetch envelope exist;
        // with the defaults and nothing buffered or outstanding, 0 + 0 <= 0 holds and one batch is
        // requested.
        publishIfRoom();
     }
     catch (ESecurityPolicyViolation e)
     {
        // connection is still null if the failure came before it was created; otherwise cleanUp
        // runs before the JMSException, which carries only the message text.
        if (connection != null) connection.cleanUp();
        throw new JMSException(e.getMessage());
     }
     catch (EParameterIsNull e)
     {
        if (connection != null) connection.cleanUp();
        throw new JMSException(e.getMessage());
     }
     catch (EInvalidSubjectSyntax e)
     {
        if (connection != null) connection.cleanUp();
        throw new JMSException(e.getMessage());
     }
     catch (ENetworkFailure e)
     {
        if (connection != null) connection.cleanUp();
        throw new JMSException(e.getMessage());
     }
     catch (EUnusableConnection e)
     {
        if (connection != null) connection.cleanUp();
        throw new JMSException(e.getMessage());
     }
     catch (EGeneralException e)
     {
        if (connection != null) connection.cleanUp();
        throw new JMSException(e.getMessage());
     }
  }

  public void close() throws JMSException
  {
    // closed is set before anything else, so isClosed reports true even if a later step throws.
    closed = true;
    queueConnection.removeConnection(connection);
    try {

      // Sent with requestEnvelope; no reply is read.
      sendCloseBrowser();

      browseSubscription.cancel();
      // the subject subscribed and bound at open, the wildcard one for the dead message queue
      String qSubject = browseSubscription.getSubjectName();
      messageHandler.unbind(qSubject, browseHandler);

      endSubscription.cancel();
      String endSubj = getEndOfBrowseSubject();
      messageHandler.unbind(endSubj, endHandler);

      // Emptying the buffer and notifying under its monitor wakes any thread waiting on
      // messageBuffer.
      synchronized (messageBuffer) {
	messageBuffer.removeAllMessages();
	messageBuffer.notifyAll();
	}

      connection.disconnect(false);
      ((QueueSession)session).removeBrowser(this);

    }
    catch (EParameterIsNull e)
    {
      JMSException m = new JMSException(e.getMessage());
      m.setLinkedException (e);
      throw m;
    }
    catch (ENetworkFailure e)
    {
      JMSException m = new JMSException(e.getMessage());
      m.setLinkedException (e);
      throw m;
    }
    catch (ESecurityPolicyViolation e)
    {
      JMSException m = new JMSException(e.getMessage());
      m.setLinkedException (e);
      throw m;
    }
    catch (EGeneralException e)
    {
      JMSException m = new JMSException(e.getMessage());
      m.setLinkedException (e);
      throw m;
    }
  }

  String getCloseBrowserName()
  {
    // Same admin subject that sendCloseBrowser addresses, built from the effectiveUid and
    // applicationId read after connecting.
    return SessionConfig.getAdminPrefix(effectiveUid, applicationId) +
           ".closeBrowser";
  }

  String getQueueSubject(String queueName)
  {
     // E.g. queue name "orders" gives "$Q.orders"; the browse subscription and the prefetch
     // envelope both use this form.
     return new StringBuffer().append("$Q.").append(queueName).toString();
  }

  String getEndOfBrowseSubject()
  {
    // Built with QueueUtil's client prefix rather than SessionConfig's admin prefix; both the
    // end-of-browse subscription and its unbinding in close use it.
    return QueueUtil.getQueueClientPrefix(effectiveUid, applicationId) +
           ".endOfBrowse";
  }

  private Message toMessage(Envelope e) throws JMSException
  {
    Message msg = Message.fromEnvelope(e);
    // Browsed messages get read-only properties and body, so application code cannot change them.
    msg.setPropertiesReadOnly(true);
    msg.setBodyReadOnly(true);
    return msg;
  }

  public Enumeration getEnumeration() throws JMSException
  {
    return new QueueBrowserEnumeration(this);
  }

  public String getMessageSelector() throws JMSException
  {
    return messageSelector;
  }

  public javax.jms.Queue getQueue() throws JMSException
  {
    return queue;
  }

  boolean isClosed() { return closed; }

  private void sendCloseBrowser() throws JMSException, EGeneralException
  {
    String requestTo =
     SessionConfig.getAdminPrefix(effectiveUid, applicationId) +
     ".closeBrowser";

    progress.message.zclient.Message request = new progress.message.zclient.Message(requestTo);

    try {
        request.writeUTF(queue.getQueueName());
        Envelope envelope = new Envelope(request);

      messageHandler.getSession().requestEnvelope(envelope);
    }
    catch (IOException e)
    {
      JMSException je = new JMSException(e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }

  void publishIfRoom() throws EGeneralException
  {
    synchronized (messageBuffer)
    {
      // Requests another batch only while buffered plus requested messages stay within threshold.
      // With threshold 2 and batch size 1: 1 buffered and 0 outstanding publishes and makes
      // outstanding 1; the next call sees 1 + 1 <= 2 and publishes again; a third sees 1 + 2 and
      // sends nothing.
      if (messageBuffer.size() + outstanding <= threshold)
      {
        messageHandler.getSession().publish(prefetchEnvelope, 0, false);
        outstanding += batchSize;
        // threshold might be satisfied, but we've got new messages
        // to deliver.
        messageBuffer.notifyAll();
      }
    }
  }

  private void sendOpenBrowser(String msgSelector) throws JMSException,
  EGeneralException
  {
    String requestTo =
     SessionConfig.getAdminPrefix(effectiveUid, applicationId) + ".openBrowser";


    progress.message.zclient.Message request = new progress.message.zclient.Message(requestTo);

    try {
      request.writeUTF(queue.getQueueName());
      // A null selector is sent as the empty string.
      request.writeUTF( (msgSelector==null) ? "" : msgSelector );
      Envelope envelope = new Envelope(request);

      // The reply takes the place of the request: a boolean, then on refusal a reason text and an
      // int code.
      request = messageHandler.getSession().request(envelope);

      boolean ok =  request.readBoolean();

      if (!ok)
      {
        String reason = request.readUTF();
        int code = request.readInt();
        // code 1 reports an invalid selector
        if (code == 1)
        {
          throw new InvalidSelectorException(reason);
        }
        else
        {
          throw new JMSException(reason);
        }
      }
    }
    catch (IOException e)
    {
      // Write failures on the request and read failures on the reply both become a JMSException
      // with the IOException linked.
      JMSException je = new JMSException(e.getMessage());
      je.setLinkedException(e);
      throw je;
    }
  }

  String getOpenBrowserName()
  {
    return SessionConfig.getAdminPrefix(effectiveUid, applicationId) +
           ".openBrowser";
  }

  void initPrefetch()
  {
     String subject = null;

     try
     {
        subject = getQueueSubject(queue.getQueueName());
     }
     catch (JMSException ex)
     {
        // If the queue name cannot be read, the trace is printed and the subject stays null.
        ex.printStackTrace();
     }

     prefetchMessage = new progress.message.zclient.Message(subject);

     // prefetch request: kind 3, followed by the number of messages wanted
     prefetchMessage.writeShort(3);

     // publishIfRoom adds this same batchSize to outstanding on each publish, so the count follows
     // the messages asked for.
     prefetchMessage.writeInt(batchSize);

     prefetchEnvelope = new Envelope(prefetchMessage);

     // Tags the reused envelope with the queue-get point-to-point type.
     prefetchEnvelope.setPtp(Mgram.QUEUE_GET_TYPE);
  }

  void acknowledge(Message msg)
  {
    // Reports the message handled, passing the guaranteed flag that the constructor set to true.
    msg.getEnvelope().handlerDone(messageHandler.isGuaranteed(), false);
  }

  void startDelivery() throws JMSException
  {
    try
    {
      // Resumes delivery on the browser's own connection; a security violation becomes
      // JMSSecurityException and any other client failure a plain JMSException, each with the
      // cause linked.
      connection.startDelivery();
    }
    catch (EUnusableConnection e)
    {
      JMSException m = new JMSException(e.getMessage());
      m.setLinkedException (e);
      throw m;
    }
    catch (ENetworkFailure e)
    {
      JMSException m = new JMSException(e.getMessage());
      m.setLinkedException (e);
      throw m;
    }
    catch (ESecurityPolicyViolation e)
    {
      JMSException m = new JMSSecurityException(e.getMessage());
      m.setLinkedException (e);
      throw m;
    }
    catch (EGeneralException e)
    {
      JMSException m = new JMSException(e.getMessage());
      m.setLinkedException (e);
      throw m;
    }
  }

  void stopDelivery() throws JMSException
  {
    try
    {
      // Uses the same exception mapping as startDelivery.
      connection.stopDelivery();
    }
    catch (EUnusableConnection e)
    {
      JMSException m = new JMSException(e.getMessage());
      m.setLinkedException (e);
      throw m;
    }
    catch (ENetworkFailure e)
    {
      JMSException m = new JMSException(e.getMessage());
      m.setLinkedException (e);
      throw m;
    }
    catch (ESecurityPolicyViolation e)
    {
      JMSException m = new JMSSecurityException(e.getMessage());
      m.setLinkedException (e);
      throw m;
    }
    catch (EGeneralException e)
    {
      JMSException m = new JMSException(e.getMessage());
      m.setLinkedException (e);
      throw m;
    }
  }

  static Message wrapMessage(
    QueueBrowser browser, Envelope env) throws JMSException
  {
    // These static accessors give other classes in the package the browser's private state and its
    // toMessage conversion through a browser reference.
    return browser.toMessage(env);
  }

  static int getOutstanding(QueueBrowser browser)
  {
    return browser.outstanding;
  }

  static void setOutstanding(QueueBrowser browser, int newOutstanding)
  {
    // Replaces the count outright; publishIfRoom compares it with threshold together with the
    // buffer size.
    browser.outstanding = newOutstanding;
  }

  static boolean isBrowseEnded(QueueBrowser browser)
  {
    return browser.browseEnded;
  }

  static void setBrowseEnded(QueueBrowser browser, boolean b)
  {
    // The constructor leaves the flag false; this is its only setter.
    browser.browseEnded = b;
  }

  static QueueConnection getConnection(QueueBrowser browser)
  {
    return browser.queueConnection;
  }
}
