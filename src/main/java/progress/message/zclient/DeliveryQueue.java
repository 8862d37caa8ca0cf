package progress.message.zclient;

import java.io.UTFDataFormatException;
import java.util.Vector;

import progress.message.util.DebugState;
import progress.message.util.StringUtil;

final class DeliveryQueue
extends DebugObject
implements IQuencher

{
  /**
   * Computed once so that case 3 can test for "$ISYS" by comparing the first subject code only.
   */
  private static int ISYS_SCODE = SubjectUtil.computeSCode("$ISYS", 0, "$ISYS".length());
  private SubjectSpace subjectSpace;
  private MessageHandler defaultMessageHandler;
  private Connection connection;
  private LocalSearchResults matchBuffer;
  private int sequence;
  private PrioQueueLimiter queueLimiter;


  public DeliveryQueue(Connection conn, SubjectSpace subjectSpace)
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "MessageSorter" : null);
    this.subjectSpace = subjectSpace;
    defaultMessageHandler = null;
    connection = conn;
    matchBuffer = new LocalSearchResults();
    sequence = 0;
    
    // This object is the quencher, so the limiter's priority changes arrive in
    // setMinEnqueuePriority. Lengths are added in dispatchRemoteEnv and subtracted in
    // releaseQueued.
    queueLimiter = new PrioQueueLimiter(
			  SessionConfig.INPUT_QUEUE_SIZE, 
			  SessionConfig.MIN_BUFFER_SIZE_PER_USER_PRIORITY, 
			  SessionConfig.PRIORITY_INPUT_QUEUE_SIZE, 
			  this);

  } /* DeliveryQueue() */

  /** Method to register the default
     * MessageHandler that is called if no handler is found for
     * an incoming message.
     */
  public void defaultHandler(MessageHandler handler)
  {
    defaultMessageHandler = handler;
  }



  /**
   * Find the message queues for this envelope and place it in them
   * @param e  Envelope
   */
  private void routeEnvelope(Envelope e)
  {
    // A new sequence number for every routed envelope. HandlerBinding.deliverIfNew uses it to
    // enqueue each envelope at most once per binding, even when a binding appears under several
    // matched subjects.
    sequence++;


    /* When security is enabled, check that the destination
     * address of the envelope agrees with the message subject.
    */
    
    boolean system = false;
    
    IMessage message = e.getMessage();
		
    // Address formats: 0 uses the message subject, 1 a UTF-encoded subject, and 3 a vector of
    // subject codes. Format 2 and any other value match nothing. With security on, m_subject_ok
    // records whether the destination agrees with the subject; a reply must carry no subject at
    // all.
    switch (e.getDestAddrFmt()) {
  	case Mgram.AF_NONE:
  	    {
  		String subj = message.getSubject();
  		subjectSpace.get(subj, matchBuffer, false);

		system = (subj.startsWith("$ISYS"));
    
  	    } 
  	    break;
  		
  	  case Mgram.AF_STRING:
  	    {
  		try
		{
  		    String subj = StringUtil.UTFToString(e.getDestAddr(), 0);
  		    subjectSpace.get(subj, matchBuffer, false);

		    system = (subj.startsWith("$ISYS"));
    
		    if (connection.getSecurityContext().isSecurityEnabled())
  		    {
  			if (e.isReply())
			{
			    e.m_subject_ok = (message.getSubject() == null);
			}
  			else
			{
			    e.m_subject_ok = subj.equals(message.getSubject());
			}
		    }
		} 
  		    
		catch (UTFDataFormatException ex) // don't deliver if malformed
		{
		    System.out.println(prAccessor.getString("STR063"));
		    // With the match count at zero, the envelope takes the no-match branch below.
		    matchBuffer.localObjects.m_count = 0;
		    /* if security enabled then reject the UTF subject */
		    e.m_subject_ok = ! connection.getSecurityContext().isSecurityEnabled();
		}
	    }
	    break;
	    
    	  case Mgram.AF_FIXED:
	    /* reject this address format when security is enabled */
	    e.m_subject_ok = ! connection.getSecurityContext().isSecurityEnabled();
	    matchBuffer.localObjects.m_count = 0;
    	    break;
	   	    
    	  case Mgram.AF_VAR:
    	    {
	    
    		if (debugEnabled)
		    debug("got message to " + SubjectUtil.crackDestAddr(e.getDestAddr(), 0));

    		int[] scodes = SubjectUtil.convertVarFmtToMatchVector(e.getDestAddr(), 0);
    		if (connection.getSecurityContext().isSecurityEnabled())
    		{
    		    if (e.isReply())
    		    {
        		e.m_subject_ok = (message.getSubject() == null);
    		    }
    		    else
    		    {
			e.m_subject_ok = SubjectUtil.Equal(scodes, SubjectUtil.computeMatchVector(message.getSubject()));
    		    }   
    		}

    		// Variable-format addresses are matched by subject codes, with the message subject
    		// passed alongside.
    		subjectSpace.getVar(scodes, 
				    e.getMessage().getSubject(),
				    matchBuffer, 
				    false);
		
		system = (scodes[0] == ISYS_SCODE);
		
    	    }
    	    break;
	    
    	  default:
    	    {
    		matchBuffer.localObjects.m_count = 0;
    		e.m_subject_ok = ! connection.getSecurityContext().isSecurityEnabled();
    	    }
    	    break;
    	}
		
    	// When no binding took the envelope, it goes to the default handler, unless it is $ISYS
    	// and that handler filters $ISYS. defaultHandler must have been called before routing,
    	// because these branches dereference defaultMessageHandler.
    	if (matchBuffer.localObjects.m_count > 0)
    	{
	
	    int deliverCount = 0;

    	    // Forward the message to the recipient
	    if (matchBuffer.localObjects.m_count > 0)
	    {
		for (int i=0; i<matchBuffer.localObjects.m_count; i++) 
		{
		
		    Vector handlers = (Vector)(matchBuffer.localObjects.m_data[i]);
		    for (int j=0; j < handlers.size(); j++) 
		    {
		    
			HandlerBinding binding
			    = (HandlerBinding)(handlers.elementAt(j));

			MessageHandler mh = binding.getMessageHandler();    
			
			if (debugEnabled)
			    debug("delivering to " + mh);

			// if we have an $ISYS topic and the message handler does not allow $ISYS
			// then just ignore this message
			if (system && mh.getFilterStatus())
			{
			    continue;
			}

			deliverCount++;
			binding.deliverIfNew(e, sequence);
		    }
		}
	    }

	    if (deliverCount == 0 &&
		(!system ||  /* no rec'ers or filtered out and not an $ISYS and */
		 !defaultMessageHandler.getFilterStatus())) /* not$ISYS-filtered */
	    {
		if (debugEnabled)
		    debug("delivering to default handler");
		defaultMessageHandler.dispatchToSelfAt(e, sequence); 
	    }
    	} // end match buffer
    	else if (!system ||  /* no rec'ers and not an $ISYS and */
    		 !defaultMessageHandler.getFilterStatus()) /* not $ISYS-filtered */
    	{
    	    if (debugEnabled)
    		debug("delivering to default handler");
	    defaultMessageHandler.dispatchToSelfAt(e, sequence);
    	}

	// Called only after every addHandler call made during this routing.
	e.noMoreHandlers(); /* routing of this envelope is done */

    } /* routeEnvelope() */

  /**
   * Take the envelope from a locally generated message and dispatch it
   * through this object for routing decisions.
   */
  public synchronized void dispatchLocalEnv(Envelope e)
  {
    routeEnvelope(e);

  } /* dispatchLocalEnv */


  /**
   * Take a remotely received envelope and dispatch it
   * through this object for routing decisions.
   */
  public synchronized void dispatchRemoteEnv(Envelope e)
      throws InterruptedException
  {
    if (debugEnabled)
    {
  	try
	{
  		if (e.isReply())
  	    		debug("got reply message " + e.getReplyTracking());
  		else
  		{
  	    		IMessage msg = e.getMessage();
  	    		debug("got message to " + msg.getSubject());
  		}
  	}
	catch (ENoTrackingNum ex)
	{
  		debug("got invalid reply message");
  	}
    }

    // The length and priority added here must later be subtracted through releaseQueued with the
    // same values, or the limiter total drifts upward.
    e.register(this);
    queueLimiter.add(e.length(), e.getLabel().getPriority());

    routeEnvelope(e);
  }


  /**
   * removes a queued envelope's length from the limiter
   */
  synchronized void releaseQueued(int length, int priority)
  {
    // A negative add undoes the add made in dispatchRemoteEnv.
    queueLimiter.add(-length, priority);
  }

  /**
   * Acknowledges a guaranteed envelope that all its handlers are done with.
   */
  void queueGuarAck(long tracking)
  {
    connection.queueGuarAck(tracking);
  }

  /**
   * Routes a clone under a new destination. The copy is unregistered and is not added to the
   * limiter, unlike dispatchRemoteEnv.
   */
  public synchronized void redispatch(Envelope e, byte[] bytes, int format)
  {
    Envelope copyEnv = (Envelope)e.clone();
    copyEnv.setDestAddr(bytes, format);
    copyEnv.unregister();
    routeEnvelope(copyEnv);
  }

  /** set limit for connection
  */
  void setConnectionLimit(long limit)
  {
    connection.setQueueLimit(limit);
  }

  /** called by limiter to set the minimum dispatched priority
  */
  public void setMinEnqueuePriority(int prio)
  {
    connection.setMinDispatchPriority(prio);
  }

} /* DeliveryQueue */
