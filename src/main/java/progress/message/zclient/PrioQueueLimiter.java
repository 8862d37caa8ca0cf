package progress.message.zclient;

import progress.message.util.EAssertFailure;

/**
 * This class computes the maximum amount of data a queue should contain
 * based on the priority of data to be stored in that queue.  Also assigns
 * the minimum priority data that the queue can still accept after applying
 * the limiting computations.
 */
                    
public final class PrioQueueLimiter
  {

  /** This is the limiter's outbound (current usage) byte total */
  public int m_normSize;


  /** This is the desired maximum outbound (current usage) byte total */
  public final int m_normStopSize[] = new int[10];


  /** This is the desired minimum outbound (current usage) byte total */
	public final int m_normStartSize[] = new int[10];


  /** This is the limiter's HIGH PRIORITY outbound (current usage) byte total */
  public int m_hiSize;


  /** This is the desired maximum HIGH PRIORITY outbound (current usage) byte total */
  public final int m_hiStopSize;


	/** This is the desired minimum HIGH PRIORITY outbound (current usage) byte total */
	public final int m_hiStartSize;


  /** This is the current minimum priority that this queue can accept. */
  public int m_minPriority = 0;


  /** This is the closure to call to perform quenching */
  public IQuencher m_quencher;


  /**
   * Set-up the limiter with a maximum target enqueable size that will
   * trigger assignment of minimum acceptable priorities, and a target
   * amount to start accepting priorities.
   *
	 * @param target Maximum normal enqueuable size in bytes
	 * @param deltaSize Size step between the stop sizes of adjacent normal
	 * priority levels.
   * @param hiPrioTarget Maximum enqueuable size in bytes for the highest
   * priority interval.
   * @param closure The closure object to use to quench normal priority messages.
   */
  public PrioQueueLimiter(int target, int deltaSize, int hiPrioTarget, IQuencher closure)
    {
    // Set the stop and start levels for each normal priority level.
		for (int i=0; i <= 9; ++i)
			{
			// Stop sizes step down by deltaSize from level 9: target 100000 and delta 10000 give
			// level 9 at 100000 and level 0 at 10000. Each start size lies the restart threshold
			// below its stop size. Bad parameters only produce a warning; construction continues.
			m_normStopSize[i] = target - ((9-i)*deltaSize);
			m_normStartSize[i] = m_normStopSize[i] - SessionConfig.FLOW_CONTROL_RESTART_THRESHOLD; 
			if (m_normStopSize[i] < 0 || m_normStartSize[i] < 0)
				{
				System.out.println("WARNING: PrioQueueLimiter constructed with incorrectly chosen parameters.");
				new Exception().printStackTrace();
				}
			}

    // Set the stop and start levels for high priority messages.
    m_hiStopSize = hiPrioTarget;
		m_hiStartSize = m_hiStopSize - SessionConfig.FLOW_CONTROL_RESTART_THRESHOLD;

    // Hold onto the closure to call when blocking or unblocking.
    m_quencher = closure;
    }


  /**
   * Update the limiter amounts for a payload that was just enqueued or
	 * dequeued.  Then apply any closure actions that are needed until those
	 * actions are turned off when the data level is reduced.
   *
	 * @param byteCount Number of bytes added or removed.
	 * @param priority The priority of the payload being added or removed.
   */
  public void add(int byteCount, int priority)
    {
    // Update the outbound amount.
    m_normSize += byteCount;
    // Priority 10 bytes count toward both totals, so they also push the normal levels toward their
    // stop sizes.
    if (priority == 10)
      m_hiSize += byteCount;

    // The minimum priority ranges from 0 to 11. At 10 only high priority is accepted, and at 11
    // nothing is.
    int minPriority = m_minPriority;

    // Growth only ever raises the minimum priority. With the sizes above and a total of 25000,
    // levels 0 and 1 have reached their stop sizes, so the minimum becomes 2.
    if (byteCount > 0)
      {
      // Adjust the mimimum priority upwards only if we have reached an upper
      // threshold byte total ("reached or exceeded" is the criterion -- for
      // high priority, only if we have reached the high water mark).
      while (minPriority <= 9
             && m_normStopSize[minPriority] <= m_normSize)
        minPriority++;

      // Reaching 11 needs every normal level stopped and the high-priority total at its own stop
      // size.
      if (minPriority == 10 && m_hiSize >= m_hiStopSize)
        minPriority++;
      }
    else
      {
      // Adjust the minimum priority downwards if thresholds have been reduced
			// such that high priority messages, and then the highest normal priority
			// messages can be sent again. Note that the test below must be in order:
			// you cannot step down a normal priority level if high priority
			// postponement is still in effect.
      if (minPriority == 11
					&& (m_hiSize < m_hiStartSize || m_normSize < m_normStartSize[9]))
        minPriority--;

      // A level reopens only once the total falls below that level's start size. The gap below the
      // stop size keeps the minimum from flapping on each message.
      if (minPriority <= 10)
				while (minPriority > 0
							 && m_normStartSize[minPriority-1] > m_normSize)
					--minPriority;
      }

    // The quencher is called only when the minimum actually changes.
    if (minPriority != m_minPriority)
      {
      m_minPriority = minPriority;
      m_quencher.setMinEnqueuePriority(m_minPriority);
      }

		// By this point the totals and quencher are already updated. In the broker a negative
		// total is logged once; elsewhere it throws.
		if (m_normSize < 0 || m_hiSize < 0)
			if (SessionConfig.IN_BROKER)
				{
				if (!negativeSizeLogged)
					{
					SessionConfig.logln("Negative queue size: "+byteCount+" "+m_normStopSize[9]);
					negativeSizeLogged = true;
					}
				}
			else
				throw new EAssertFailure("negative queue size");
    }
  private boolean negativeSizeLogged = false;


	/**
   * Return true/false whether or not there is room enough to queue a payload
   * of the specified size, based on the priority of that payload.
   *
	 * @param byteCount Payload size in bytes of being checked.
	 * @param priority The payload's priority.
   */
  public boolean hasRoom(int byteCount, int priority)
		{
		// High priority messages fit if either the high priority limit or the
		// highest normal priority limit still has room, or nothing is queued.
    if (priority == 10)
	    return (((m_hiSize + byteCount) <= m_hiStopSize)
					|| (m_normSize == 0) 
					|| (m_normSize + byteCount <= m_normStopSize[9]))
						? true : false;

		// Normal priority messages are postponable.  If there is none already, or
		// it is below the current normal priority level, allow one.
    if (priority <= 9)
	    return ((m_normSize == 0)
					|| (m_normSize + byteCount <= m_normStopSize[priority]))
						? true : false;

		// Other priorities are not limited.
    return true;
		}


  /**
   * Reset the queue limiter to its initial byte total amount and reset
   * any closure actions so that messages can flow.
   */
  public void reset()
    {
    // Clears both totals. The quencher is told only if the minimum was raised.
    m_normSize = 0;
    m_hiSize = 0;
    if (m_minPriority != 0)
      {
      m_minPriority = 0;
      m_quencher.setMinEnqueuePriority(m_minPriority);
      }
    }


  /**
   * @return The current queue limiter size total.
   */
  public int size()
    { return m_normSize; }


  }
