package progress.message.zclient;

import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Date;
import java.util.Enumeration;

import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ETimeout;
import progress.message.resources.prMessageFormat;
import progress.message.util.AutoVec;
import progress.message.util.LongHashTable;

/*
// Class that handles all data output for a socket connection.
*/
public class ClientSender extends Sender implements IErrorCodes
  {
  /**
   * Slot 0 must hold a buffer before threadMain runs, because the socket output stream is taken
   * from channel 0's connection.
   */
  public ClientSender(Connection connection) throws IOException
    {
    super("ClientSender",  connection);
    super.debug(false);
    channelQueues.setElementAt(new ClientSenderBuffers(connection, this), 0);
    }

  /**
   * ACK an  mgram.
   */
  public void ack(long guarTracker, Mgram mg)
    {
    // A null slot means the channel was killed or closed; the ack is then dropped silently.
    int channel = mg.getChannel();
    ClientSenderBuffers cSBuf = (ClientSenderBuffers)channelQueues.elementAt(channel);
    if (cSBuf == null)
      return;
    cSBuf.ack(guarTracker);

    }

  // write bytes in a chunked way to the output stream
  private void writeChunked(byte[] buffer, int offset, int length, int chunkSize) throws IOException
      {
      // Writes length bytes in pieces of chunkSize. For example, 150000 bytes with a 65536-byte
      // chunk size become two 65536-byte writes, then 18928 bytes from offset+131072.
      int remainder = length % chunkSize;
      int numberOfChunks = length / chunkSize;

      if (numberOfChunks != 0)
        {
        int offsetBuf = offset;
        for (int i=0; i<numberOfChunks; i++)
           {
           outputStream.write(buffer, offsetBuf, chunkSize);
           offsetBuf += chunkSize;
           }
        if (remainder!=0)
            outputStream.write( buffer, length - remainder + offset, remainder );
        }
      else
        outputStream.write(buffer, offset, length);

      }


   // call when the thread is shutting down. The newChannel() would have to handle it otherwise.
  private void closeAllChannels()
      {        
    // Clears every live slot and reports each connection as dropped. The socket is closed only
    // once numElements reports no channel left.
    synchronized(channelQueues)
        {        
        Enumeration elements = channelQueues.elements();
        ClientSenderBuffers sBuf = null;
        while (elements.hasMoreElements())
            {
            sBuf = (ClientSenderBuffers)elements.nextElement();
            if (sBuf == null)
                continue;

           Connection c = sBuf.m_connection;
           int channel = c.getChannel();
           channelQueues.setElementAt(null, channel);
           if(channelQueues.numElements() == 0) // no  more active channels
               c.close();

           c.notifyDropped(Job.ERROR_CONNECTION_DROPPED, 0);
           }    
        } 
      }

  void markSuspended()
      {
      suspended = true;
      }

  public boolean getConnDropped()
    {
    return connDropped;
    }

  /**
   * advise ClientSender that incoming queue is blocked.
   * NOTE: we synchronize on the SenderBuffer, as that's what threadMain() and others do too.  That 
   * way only one thread has access to this channel's buffers at a time.
   */
  public void onBlock(Mgram mg) throws EMgramFormatError
    {
    // A null slot or a missing flow destination makes this a no-op. A bad UTF destination is
    // rethrown as a format error.
    int channel = mg.getChannel();
    ClientSenderBuffers cSBuf = (ClientSenderBuffers)channelQueues.elementAt(channel);
    if (cSBuf == null)
      return;
    String dest = null;
    try {
	dest = mg.getFlowDestination();
    } catch (java.io.UTFDataFormatException eUTF){
        throw new EMgramFormatError(prMessageFormat.format(prAccessor.getString("STR008"), 
				new Object[] {eUTF.toString()}));
    }
    if (dest == null)
      return;
    boolean rBit = mg.getFlowRoutingBit();
    synchronized (cSBuf)
      {
      cSBuf.onBlock(dest,rBit);
      }
    }

  /**
   * kill this thread and prevent further operation
   *
   * @param waitForSend boolean - if true, then only exit after
   *                    everything queued has been sent
   * @param channel int - the socket id for the channel for which
   *                    sending will be stopped (and enqued to-sends
   *                    discarded)
   */
    public synchronized boolean kill(boolean waitForSend, int channel)
    {
	// Clearing the slot first stops new sends on this channel. If other channels remain, the
	// thread keeps running and true is returned.
	if (DEBUG)
	    debug("stop sending on channel "+channel);
        channelQueues.setElementAt(null,channel);
	if (channelQueues.numElements() == 0)
	    {
	    // Both waits are needed: threadMain clears m_msgEnqueued at the start of a pass, before
	    // writing, so only blocked shows that the pass (or the thread) has finished. Interrupts
	    // are swallowed and the waits retried. The method monitor stays held throughout, so
	    // newChannel blocks until this returns.
	    if (waitForSend)
		{
		// wait for pending unsent messages
                synchronized (m_enqueuedLock)
                    {
                    while (m_msgEnqueued)
                        {
                        try { m_enqueuedLock.wait(); }
                        catch (InterruptedException e) { ; }
                        }
                    }

		synchronized (stateLock)
		    {
		    while(! blocked)
			{
			try { stateLock.wait(); }
			catch (InterruptedException e) { ; }
			}
		    }
		}

	    if (DEBUG) debug("thread exiting");
	    // Stops threadMain; its finally block closes whatever channels remain. A return of false
	    // means the thread is being stopped.
	    interrupt();
	   return false;
            }
        else
            return true;
        }
 
    
  /**
   * NACK an  mgram.
   */
  public void nack(long guarTracker, Mgram mg)
    {
    int channel = mg.getChannel();
    ClientSenderBuffers cSBuf = (ClientSenderBuffers)channelQueues.elementAt(channel);
    if (cSBuf == null)
      return;
    cSBuf.nack(guarTracker);
   }

  public synchronized void newChannel(Connection c, int channel)
    {
    // Any stale flow-control entry for the channel is dropped so that toggleQueueSend starts
    // fresh.
    channelQueues.setElementAt(new ClientSenderBuffers(c, this), channel);
    if (flowControlTable != null)
       flowControlTable.remove((long) channel);
    }
  
  /**
   * release waits in all channels prading to terminating thread
   * as a result
   */
  private void wakeAllChannels()
      {
      // Wakes threads waiting on each buffer's monitor so they can see the connection has dropped.
      int i = 0;
      while (i < channelQueues.size())
          {
          ClientSenderBuffers cSBuf = (ClientSenderBuffers)channelQueues.elementAt(i++);
          if (cSBuf == null)
              continue;
          // get rid of others waiting for space
          synchronized(cSBuf)
              {cSBuf.notifyAll();}
          }
      }


  /**
   * restart blocked sending of messages
   * NOTE: we synchronize on the SenderBuffer, as that's what threadMain() and others do too.  That 
   * way only one thread has access to this channel's buffers at a time.
   */
  public void onResumeBegin(Mgram mg) throws EMgramFormatError
    {
    int channel = mg.getChannel();
    ClientSenderBuffers cSBuf = (ClientSenderBuffers)channelQueues.elementAt(channel);
    if (cSBuf == null)
      return;
    String dest = null; 
    try {
        dest = mg.getFlowDestination();
    } catch (UTFDataFormatException eUTF){        
        throw new EMgramFormatError(prMessageFormat.format(prAccessor.getString("STR008"), 
				new Object[] {eUTF.toString()}));
    }
    boolean rBit = mg.getFlowRoutingBit();
    byte[] data = mg.m_data;// raw data for the mgram
    // Byte 6 of mg's own array is overwritten in place, so mg is changed for any later reader. The
    // mgram is sent before the null-destination check, so it goes out even with no destination.
    data[6] = 3;        
    send(data); 
    if (dest == null)
      return;
    synchronized (cSBuf)
        {
        cSBuf.onResumeBegin(dest,rBit);
        }
    // Wakes the writer so it rescans the queues after the buffer state changes.
    synchronized(m_enqueuedLock)
	{
        m_msgEnqueued = true;
	m_enqueuedLock.notifyAll();
	}
    }

  /**
   * restart blocked sending of messages
   * NOTE: we synchronize on the SenderBuffer, as that's what threadMain() and others do too.  That 
   * way only one thread has access to this channel's buffers at a time.
   */
  public void onResumeComplete(Mgram mg) throws EMgramFormatError
    {
    int channel = mg.getChannel();
    ClientSenderBuffers cSBuf = (ClientSenderBuffers)channelQueues.elementAt(channel);
    if (cSBuf == null)
      return;
    String dest = null; 
    try {
        dest = mg.getFlowDestination();
    } catch (UTFDataFormatException eUTF){        
        throw new EMgramFormatError(prMessageFormat.format(prAccessor.getString("STR008"), 
				new Object[] {eUTF.toString()}));
    }
    boolean rBit = mg.getFlowRoutingBit();
    if (dest == null)
      return;
    synchronized (cSBuf)
      {
      // Unlike onResumeBegin, nothing is sent here.
      cSBuf.onResumeComplete(dest,rBit);
    }
    synchronized(m_enqueuedLock)
	{
        m_msgEnqueued = true;
	m_enqueuedLock.notifyAll();
	}
    }

  /**
   * Sends a message on an open connection.
   *
   * @param e the envelope to be sent
   */
  public void send(Envelope e, long timeoutMillis, Connection c)
      throws ENetworkFailure, ETimeout, EInterrupted, EFlowControlException
    {
    // The buffer monitor is held while waiting for space, so sends on one channel are serialized.
    ClientSenderBuffers cSBuf = (ClientSenderBuffers)channelQueues.elementAt(c.getChannel());
    if (cSBuf == null)
      throw new ENetworkFailure(153, SessionConfig.CONNECT_DROPPED);

    synchronized(cSBuf)
        {
        try
          {
          byte priority = e.getLabel().getPriority();

          String topicName = e.getMessage() ==null? null: e.getMessage().getSubject();
	  // Under disabled flow control, a message with a subject that is not prefixed "$ISYS." and
	  // whose priority is below the channel minimum is refused instead of queued. Messages without
	  // a subject always pass this check.
	  if (topicName != null && !topicName.startsWith("$ISYS.") && c.isFlowControlDisabled() && priority < cSBuf.m_minSendPriority)
            throw new EFlowControlException(301, prAccessor.getString("STR183"));

          cSBuf.waitForBufferSpace(priority, timeoutMillis);
          sendThrough(e, cSBuf);
          }
        catch (InterruptedException ex)
          {
          throw new EInterrupted();
          }
        }


    }

  /**
   * Sends a message on an open connection.
   *
   * @param e the envelope to be sent
   */
  public void send(Envelope e , Connection c)
       throws ENetworkFailure, EInterrupted, EFlowControlException
    {
    ClientSenderBuffers cSBuf = (ClientSenderBuffers)channelQueues.elementAt(c.getChannel());
    if (cSBuf == null)
      throw new ENetworkFailure(153, SessionConfig.CONNECT_DROPPED);

    synchronized(cSBuf)
        {
        try
          {
          byte priority = e.getLabel().getPriority();
          // Only guaranteed queue messages wait with store set.
          boolean store = (e.hasGuarantee() && e.isQueueMessage())?true: false;

          String topicName = e.getMessage() ==null? null: e.getMessage().getSubject();
	  if (topicName != null && !topicName.startsWith("$ISYS.") && c.isFlowControlDisabled() &&  priority < cSBuf.m_minSendPriority)
            throw new EFlowControlException(301, prAccessor.getString("STR183"));

          cSBuf.waitForBufferSpace(priority, store);
          sendThrough(e, cSBuf);
          }
        catch (InterruptedException ex)
          {
          throw new EInterrupted();
          }
        }
    }

  public void send(byte[] buf)
    {
    if((debugFlags & DebugMasks.DIAG_MGRAM) > 0)
      {
      Mgram mgram = new Mgram(buf);
      synchronized (SessionConfig.getLog())
        {
        debug("SENDING Mgram:");
        mgram.dump();
        }
      }

    ClientSenderBuffers cSBuf = (ClientSenderBuffers)channelQueues.elementAt(Mgram.getChannel(buf));
    if (cSBuf == null)
      return;

    synchronized(cSBuf)
        {
        try
          {
          if (DEBUG) {
            debug("got mgram type "+buf[Mgram.TYPE_BYTE]+", size "+buf.length);
          }

          // Byte 2 holds the priority; threadMain reads the same byte when it releases buffer
          // space.
          byte priority = buf[Mgram.PRIO_BYTE];

          try
              {
              cSBuf.waitForBufferSpace(priority);
              }
          catch (InterruptedException ex)
              {
              // An interrupt is recorded again on the thread and the mgram is still queued.
              Thread.currentThread().interrupt();
              }

          // queue a copy of the mgram
          byte[] bufArr = new byte[buf.length];
          System.arraycopy(buf,0,bufArr,0,buf.length);
          try
              {
              cSBuf.m_senderQueue.enqueue(bufArr, priority);
              }
          catch (Exception ex)
              {
              }

          synchronized (m_enqueuedLock)
              {
              m_msgEnqueued = true;
              m_enqueuedLock.notifyAll();
              }
          }
        catch (ENotConnected e) { }
        }
  }

    /**
     * Uses the channel's shared serialization buffer, so callers must hold the cSBuf monitor. The
     * routing key is the topic alone when routing is null, "::t" when routing is empty, and
     * "node::t" otherwise. Expiration is 0 when the label has none.
     */
    private void sendThrough(Envelope e, ClientSenderBuffers cSBuf) throws ENetworkFailure
      {
      Label          lbl = e.getLabel();
      byte priority      = lbl.getPriority();
      long guar      = e.getGuarTracking();
      Date expd          = lbl.getExpiration();
      long expiration = 0;
      if (expd != null)
          expiration = expd.getTime();
      String topicName   = e.getMessage() ==null? null: e.getMessage().getSubject();


      String clientRouting = e.getRouting();
      String routingKey = null;
      if (clientRouting != null)
        {
        if (clientRouting.equals(""))
          routingKey = "::"+topicName;
        else
          routingKey = clientRouting+"::"+topicName;
        } else {
          routingKey = topicName;
        }

      try
        {
        cSBuf.m_bufdos.setOutput(cSBuf.m_buf);
	if( DEBUG )
                System.out.println("ClientSender.sendThrough(): "+cSBuf.m_connection);
        cSBuf.m_buf.startSerialization();
        e.SenderSerialize(cSBuf.m_bufdos, cSBuf.m_buf, cSBuf.m_connection, messageProtection);
            byte[] data = cSBuf.m_buf.getData();
        if((debugFlags & DebugMasks.DIAG_MGRAM) > 0)
                {
                Mgram mgram = new Mgram(data);
                synchronized (SessionConfig.getLog())
                    {
                    debug("SENDING Mgram:");
                    mgram.dump();
                    }
                }
        cSBuf.m_buf.endSerialization();
            // Resets the count after the data has been taken, so the next envelope serializes from
            // the start.
            cSBuf.m_buf.m_count = 0;
            // send the message
        cSBuf.m_senderQueue.enqueue(
            data,
            priority,
            guar,
            expiration,
            routingKey);

        synchronized (m_enqueuedLock)
          {
          m_msgEnqueued = true;
          m_enqueuedLock.notifyAll();
          }	
        }
      catch (IOException ioe)
        {
        throw new ENetworkFailure(151, ioe.toString());
        }
      }

  /**
   * set minimum priority level to reference to continue sending
   * this is used to set which messages will be blocked
   */
  public void setMinSendPriority(int minSendPrio, int channel)
    {
    ClientSenderBuffers cSBuf = (ClientSenderBuffers)channelQueues.elementAt(channel);
    if (cSBuf == null)
      return;
    // Wakes the writer so that messages now at or above the new threshold get sent.
    cSBuf.setMinSendPriority(minSendPrio);
      // notify the sender that something can be ready
    synchronized (m_enqueuedLock)
      {
      m_msgEnqueued = true;
      m_enqueuedLock.notifyAll();
      }
    }

    /**
     * timeout is in seconds and is stored in milliseconds, e.g. 30 becomes 30000. One daemon
     * thread is started on first use and reused afterwards. A timeout of zero or less only clears
     * the blocked state.
     */
    void scheduleFlowTimeout(long timeout)
	{
        synchronized (flowTimer)
            {
	    if (timeout > 0)
		{
		flowTimer.setBlocked(true);
		flowTimer.setTimestamp(timeout*1000);
		if (flowThread == null)
		    {
		    flowThread = new Thread(new PingThread(this,flowTimer));
		    flowThread.setDaemon(true);
		    flowThread.start();
		    }
		flowTimer.notifyAll();
		}
	    else
		flowTimer.setBlocked(false);
            }
	}

  public void threadMain()
    {
    if (DEBUG) debug("thread starting");

    try
	{
	outputStream = ((ClientSenderBuffers)channelQueues.elementAt(0))
            .m_connection.getSocket().getOutputStream();
        byte[] buffer;
	boolean changed = false;
	// Each pass sleeps until something is queued, then drains every channel at or above its
	// minimum priority. Lower-priority mgrams stay queued.
	while (true)
	    {
            // outer block ensures Sender waks up when a message has been queued for send
            synchronized (m_enqueuedLock)
		{
                while (! m_msgEnqueued)
                    {
                    m_enqueuedLock.wait();
                    }
		// before messages are sent, waitlevels are reset
		m_msgEnqueued = false;
		synchronized (stateLock)
		    {
		    blocked = false;
		    }
		m_enqueuedLock.notifyAll();
		}


	    // inner block writes multiple messages
	    int i =0;
	    while (i < channelQueues.size())
		{
                ClientSenderBuffers cSBuf = (ClientSenderBuffers)channelQueues.elementAt(i++);
                if (cSBuf == null)
                    continue;
		
		while ((buffer = (byte[])cSBuf.m_senderQueue.dequeueAtOrAbove(cSBuf.m_minSendPriority)) != null)
		    {
                    // release the buffer space taken by this mgram
                    synchronized (cSBuf)
                        {
                        // Returns this mgram's bytes to the limiter under the priority stored in
                        // byte 2.
                        cSBuf.getPrioLimiter().add((-buffer.length), buffer[Mgram.PRIO_BYTE]);
                        }

		    if (DEBUG)
		      {
		      debug("writing buffer size "+buffer.length);
		        }
		    // need to chunk it up
                    int currentOffset = 0;
                    // For mgrams with TTE, bytes 8 to 15 are replaced on the wire by the current
                    // TTL, and the rest is written from offset 16.
                    if (Mgram.hasTTE(buffer)) {
                        outputStream.write(buffer, 0, 8);            
                        outputStream.write(Mgram.getCurrentTTL(buffer), 0, 8);
                        currentOffset = 16;
                    }
                    writeChunked(buffer, currentOffset, buffer.length - currentOffset, maxChunkSize);
		    changed = true;
		    }
		}


	    if (changed)
		{
		if (DEBUG) debug("flushing buffered output");
		outputStream.flush();	// just one flush for write
		}
	    synchronized (stateLock)
		{
		// Tells kill that a full pass has finished writing.
		blocked = true;
		stateLock.notifyAll();
		}
	    }
	}
    catch (java.io.IOException e)
        {
        if (SessionConfig.DEBUG) SessionConfig.logln(e.toString());
	if (DEBUG) debug("caught "+e);
	// Both failure paths mark the connection dropped and wake blocked senders; finally then closes
	// every channel.
	connDropped = true;  // Flag (for Connection to see)
        wakeAllChannels();
	}
    catch (InterruptedException e)
	{
        if (SessionConfig.DEBUG) SessionConfig. logln(e.toString());
	if (DEBUG) debug("caught "+e);
	connDropped = true; // Flag
        wakeAllChannels();
	}
    finally
        {
        // A pass cut short by an error never reaches its end, so kill is told here that no
        // more writing will happen.
        synchronized (stateLock)
            {
            blocked = true;
            stateLock.notifyAll();
            }
        closeAllChannels();
        }
    }

  /**
   * A resumePriority of 10 sets the channel's minimum to 10 and marks it true. Any other value,
   * seen while the channel is marked true, drops the minimum to 0 and marks it false. Other cases
   * only record or keep the flag. On the call that creates the table, only 10 has an effect.
   */
  public void toggleQueueSend(int resumePriority, int channel)
    {
	if (DEBUG)
		System.out.println("ClientSender.toggleQueueSend: channel = "+channel);
    if (flowControlTable == null)
        {
        flowControlTable = new LongHashTable();
        if (resumePriority == 10)
            {
	    synchronized (flowControlTable)
		{
		setMinSendPriority(10,channel);
		Boolean flag = new Boolean(true);
		flowControlTable.put((long)channel, flag);
                }
            if (DEBUG)
                System.out.println("ClientSender.toggleQueueSend: hash was null, set to true for channel " + channel);
            }
        else if (DEBUG)
            System.out.println("ClientSender.toggleQueueSend: hash was null, ignored resume flow for channel " + channel);
        }
    else
        {
	synchronized (flowControlTable)
	    {
	    Boolean flag = (Boolean)flowControlTable.remove((long)channel);
	    if (flag == null)
		{
		if (resumePriority == 10)
		    {
                    setMinSendPriority(10,channel);
                    flowControlTable.put((long)channel, new Boolean(true));
                    if (DEBUG)
                        System.out.println("ClientSender.toggleQueueSend: hash was non-null, but there was no entry for this channel, set to true for channel " + channel);
		    }
                else if (DEBUG)
                    System.out.println("ClientSender.toggleQueueSend: hash was null, but there was no entry for this channel, ignored resume flow for channel " + channel);
		}
	    else if (!flag.booleanValue())
		{
		if (resumePriority == 10)
		    {
                    setMinSendPriority(10,channel);
                    flowControlTable.put((long)channel, new Boolean(true));
                    if (DEBUG)
                        System.out.println("ClientSender.toggleQueueSend: hash was non-null, was a false entry for this channel, set to true for channel " + channel);
		    }
                else
                    {
                    flowControlTable.put((long)channel, new Boolean(false));
                    if (DEBUG)
                        System.out.println("ClientSender.toggleQueueSend: hash was non-null, was a false entry for this channel, ignored resume flow for channel " + channel);
                    }
		}
            else
		{
		if (resumePriority == 10)
		    {
		    flowControlTable.put((long)channel, new Boolean(true));
                    if (DEBUG)
                        System.out.println("ClientSender.toggleQueueSend: hash was non-null, was a true entry for this channel, ignored stop flow control mgram for channel " + channel);
		    }
                else
                    {
                    setMinSendPriority(0,channel);
                    flowControlTable.put((long)channel, new Boolean(false));
                    if (DEBUG)
                        System.out.println("ClientSender.toggleQueueSend: hash was non-null, was an entry for this channel, set to false for channel " + channel);
                    }
		}
	    }
        }
    }

  private AutoVec channelQueues = new AutoVec();
  private boolean suspended;
  private boolean connDropped;
  /**
   * 65536 bytes per socket write.
   */
  static int maxChunkSize = 64 * 1024;

  private  LongHashTable flowControlTable;
  private Thread flowThread;
  private SenderState flowTimer = 
        new SenderState(this,false,0L);

  IMessageProtection  messageProtection;

  /**
   * Static accessors that expose private sender state to other classes in the package.
   */
  static AutoVec getChannelQueues(ClientSender sender)
      {
      return sender.channelQueues;
      }

  static boolean isSuspended(ClientSender sender)
      {
      return sender.suspended;
      }

  static void setSuspended(ClientSender sender, boolean shouldSuspend)
      {
      sender.suspended = shouldSuspend;
      }

  static void closeAllChannelsOf(ClientSender sender)
      {
      sender.closeAllChannels();
      }
}
