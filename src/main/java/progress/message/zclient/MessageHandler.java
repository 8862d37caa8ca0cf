/*
 * Keeps a set of subject bindings, each pairing a subject with a reference-counted HandlerBinding
 * for one user handler, and runs the threads that deliver queued envelopes to those handlers.
 * attachConnection registers every binding with the connection and starts numThreads
 * DispatchThreads, each paired with its own Session. Each thread calls doNextWorkItem, which takes
 * the next envelope and its handler from the shared EnvelopeQueue, invokes the handler, and
 * acknowledges the envelope unless noAutoAck is set. bind and unbind keep the local lists and the
 * attached connection in step, and setNumSMPThreads only takes effect on the next
 * attachConnection.
 */
package progress.message.zclient;

import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EParameterIsNull;
import progress.message.client.EUnusableConnection;

// Holds a set of subject bindings, each tying a subject to a user message
// handler, and dispatches received envelopes to those handlers.

public class MessageHandler implements IMessageHandler
{
  /**
   * User handler that handleMessage forwards to; while it is null, messages routed to this object
   * are silently dropped.
   */
  private IMessageHandler         handler;

  private Vector                  bindings;
  /**
   * One HandlerBinding per user handler, kept while its acquireMatch count is above zero.
   */
  private Vector                  handlerList;
  private HandlerBinding          selfBinding;

  private boolean                 guaranteed;
  private EnvelopeQueue           queue;
  private boolean                 filterEnabled;

  private boolean                 noAutoAck       = false;

  /**
   * Read only in attachConnection, which sizes threads and sessions from it.
   */
  private int numThreads          = 1;
  /**
   * sessions[i] belongs to threads[i], which is created with the number i + 1.
   */
  private Session sessions[];
  private DispatchThread      threads[];

  private Connection               connection;

  public MessageHandler()
  {
    this(null);
  }

  public MessageHandler(IMessageHandler handler)
  {
    this.handler = handler;
    bindings = new Vector();
    handlerList = new Vector();

    guaranteed = false;
    queue = new EnvelopeQueue();
    filterEnabled = false;
    connection = null;

    selfBinding = new HandlerBinding(this, this);
    // Gives selfBinding a match count of one before any bind, so it is already in handlerList.
    selfBinding.acquireMatch();
    handlerList.addElement(selfBinding);

    filterInternal(filterEnabled);
  }

  public MessageHandler(IMessageHandler handler, boolean noAutoAck)
  {
    this(handler);
    this.noAutoAck = noAutoAck;
  }

  synchronized void attachConnection(Connection connection)
    throws EUnusableConnection, EGeneralException
  {
    // Unregisters from the previous connection before the arrays and threads are replaced.
    if(this.connection != null)
    {
      this.connection.removeMessageHandler(this);
    }
    this.connection = connection;

    // create the dispatching threads
    threads = new DispatchThread[numThreads];
    sessions = new Session[numThreads];

    for (int i = 0; i < numThreads; i++)
    {
        threads[i] = new DispatchThread(this, i + 1, this.connection.getApplicationId());
        sessions[i] = new Session(connection);
        threads[i].start();
    }

    // Rejected bindings are collected and unbound only after the loop, because unbind removes
    // entries from bindings.
    FastVector failed = null;
    int bindingSize = bindings.size();
    for(int i = bindingSize - 1; i >= 0; --i)
    {
      SubjectBinding sb =
          (SubjectBinding) bindings.elementAt(i);

      try
      {
        connection.addSubjectBinding(sb.getSubject(), sb.getMatchObject());
      }
      catch(EInvalidSubjectSyntax e)
      {
        if(failed == null)
        {
          failed = new FastVector();
        }
        failed.addElement(sb);
      }
    }

    // drop the bindings the connection rejected
    if(failed != null)
    {
      for(int i = 0; i < failed.m_count; ++i)
      {
        SubjectBinding sb =
            (SubjectBinding) failed.m_data[i];

        // Rebuilds an equal SubjectBinding to find the entry, release its match count and remove
        // it from the connection.
        unbind(sb.getSubject(), sb.getMatchObject().getHandler());
      }
    }
  }

  public final void bind(String subject)
    throws EGeneralException, EInvalidSubjectSyntax
  {
    bind(subject, this);
  }

  public final synchronized void bind(String subject, IMessageHandler userMsgHandler)
    throws EGeneralException, EInvalidSubjectSyntax
  {
    if(subject == null)
    {
      return;
    }

    if(userMsgHandler == null)
    {
      userMsgHandler = this;
    }
    HandlerBinding hb =
        new HandlerBinding(this, userMsgHandler);

    // Reuses the stored binding equal to the new one, so match counts for a handler build up on a
    // single instance.
    int hbIndex = handlerList.indexOf(hb);
    if(hbIndex > -1)
    {
      hb = (HandlerBinding) handlerList.elementAt(hbIndex);
    }

    SubjectBinding sb = new SubjectBinding(subject, hb);
    if(!bindings.contains(sb))
    {
      if(connection != null)
      {
        // The connection is updated before the local list, so if it throws EInvalidSubjectSyntax,
        // bindings stays unchanged.
        connection.addSubjectBinding(subject, hb);
      }
      bindings.addElement(sb);

      // A count of one means this is the handler's first binding. For example, binding two
      // subjects to one handler returns 1 and then 2, so the handler is added only once.
      if(hb.acquireMatch() == 1)
      {
        handlerList.addElement(hb);
      }
    }
  }

  boolean isSubjectOk(Envelope env)
  {
    return env.m_subject_ok;
  }

  synchronized void detachConnection()
  {
    // Expects an attached connection, because it is dereferenced here without a check.
    for(int i = bindings.size() - 1; i >= 0; --i)
    {
      SubjectBinding sb =
          (SubjectBinding) bindings.elementAt(i);

      connection.removeSubjectBinding(sb.getSubject(), sb.getMatchObject());
    }

    for(int i = 0; i < threads.length; i++)
    {
        threads[i].stop();
        sessions[i] = null;
    }

    if(queue != null)
    {
      synchronized(queue)
      {
          // Wakes every thread waiting on the queue's monitor once the dispatch threads have been
          // told to stop.
          queue.notifyAll();
      }
    }

    connection = null;
  }

  public void doNextWorkItem(int index) throws InterruptedException
  {
    Envelope env;
    IMessageHandler msgHandler;

    // synchronize against the message queue while fetching data to process

    synchronized (queue) {
        env = queue.nextEnvelope();
        // The envelope and its handler are read under one lock, so a concurrent dispatcher cannot
        // split the pair.
        msgHandler = queue.nextHandler();
    }

    try
    {
        // index is the thread's 1-based number, so index - 1 selects the session created with that
        // thread.
        msgHandler.handleMessage(sessions[index - 1], env);
    }
    catch(RuntimeException e)
    {
        // A runtime failure in the user handler is printed and the envelope is still acknowledged
        // below.
        e.printStackTrace();
    }
    if (!noAutoAck) { // auto-ack is on...
        // With noAutoAck set, acknowledgement is left to the handler.
        env.finishHandler(guaranteed);
    }
  }


  public final synchronized void filterInternal(boolean filter)
  {
    filterEnabled = filter;
  }

  public synchronized String[] getBindings()
  {
    Vector v = new Vector();

    // A subject bound to several handlers is listed once, and the result runs from the newest
    // binding to the oldest.
    for(int i = bindings.size() - 1; i >= 0; --i)
    {
      SubjectBinding sb = (SubjectBinding) bindings.elementAt(i);

      String subject = sb.getSubject();
      if(!v.contains(subject))
      {
        v.addElement(subject);
      }
    }

    String temp[] = new String[v.size()];
    v.copyInto(temp);

    return temp;
  }

  public boolean getFilterStatus()
  {
    return filterEnabled;
  }

  public IMessageHandler getHandler()
  {
    return handler;
  }

  EnvelopeQueue getQueue()
  {
    return queue;
  }

  public int getQueueSize()
  {
    return queue.getEnvelopeCount();
  }

  // Only available with a single dispatch thread; otherwise dumps the stack and returns null.
  public synchronized Session getSession()
  {
    if(numThreads == 1)
      return sessions[0];
    else{
        Thread.currentThread().dumpStack();
        return null;
    }
  }

  public void handleMessage(Session session, Envelope env) {
    if (handler != null) handler.handleMessage(session, env);
  }

  public final synchronized boolean isGuaranteed()
  {
    return guaranteed;
  }

  boolean isReady()
  {
    return true;
  }

  void dispatchToSelf(Envelope env)
  {
    // Goes through selfBinding, so the envelope is later delivered to this object's handleMessage.
    selfBinding.enqueueEnvelope(env);
  }

  void dispatchToSelfAt(Envelope env,int sequence)
  {
    selfBinding.deliverIfNew(env,sequence);
  }

  public final synchronized IMessageHandler replaceHandler(IMessageHandler newHandler)
    throws EParameterIsNull, EGeneralException
  {
    if(newHandler == null)
    {
      throw new EParameterIsNull("userMessageHandler");
    }

    IMessageHandler oldHandler = handler;
    handler = newHandler;

    return oldHandler;
  }

  public final synchronized void setGuaranteed(boolean guaranteed)
  {
    this.guaranteed = guaranteed;
  }

  public void setNumSMPThreads(int numThreads) {
      this.numThreads = numThreads;
  }

  public final synchronized void unbind(String subject)
  {
    // Scans backwards so that removeElementAt does not skip the next entry, removing the subject
    // for every handler bound to it.
    for(int i = bindings.size() - 1; i >= 0; --i)
    {
      SubjectBinding sb =
          (SubjectBinding) bindings.elementAt(i);

      if(sb.getSubject().equals(subject))
      {
        bindings.removeElementAt(i);

        HandlerBinding hb = sb.getMatchObject();
        // The handler leaves handlerList only when its last subject binding is released.
        if(hb.releaseMatch() == 0)
        {
          handlerList.removeElement(hb);
        }

        if(connection != null)
        {
          connection.removeSubjectBinding(subject, hb);
        }
      }
    }
  }

  public final synchronized void unbind(String subject, IMessageHandler userMsgHandler)
  {
    // Built only as an equality key for indexOf; the stored HandlerBinding is the one that gets
    // released.
    SubjectBinding sb =
        new SubjectBinding(subject, new HandlerBinding(this, userMsgHandler));

    int index = bindings.indexOf(sb);

    if(index > -1)
    {
      HandlerBinding hb = ((SubjectBinding) bindings.elementAt(index)).getMatchObject();
      bindings.removeElementAt(index);

      if(hb.releaseMatch() == 0)
      {
        handlerList.removeElement(hb);
      }

      if(connection != null)
      {
        connection.removeSubjectBinding(subject, hb);
      }
    }
  }
}
