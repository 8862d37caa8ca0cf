package progress.message.zclient;

import java.io.UTFDataFormatException;

/**
 * This class is used by SenderQueue to encapsulate a compound object
 * that is placed upon the output queue.  It facilitates saving the
 * associated tracking number, destination name (for blocking
 * purposes), and data payload size.
 */
public class PayloadWrapper
  {
  /** Payload data object */
	public Object m_payload;
  /** Payload destination name */
	public String m_dest;
  /** Payload byte count */
	public int m_length;
  /** Payload Qmgr tracking number for guaranteed semantics */
	public long m_trackingNum;
	/** Queue message's expiration time */
	public long m_expTm;
  /** Payload Qmgr nack'able flag */
	public boolean m_isNackable;
  /** Payload output queue priority */
	public int m_priority;


  /**
   * Constructor.
   */
  public PayloadWrapper(
		Object payload, int priority, long trackingNum, long expirationTime, String dest)
    {
		// Save the payload.
		m_payload = payload;

		// The payload's own fields win. The caller's priority, tracking number, expiration and
		// destination are used only where the payload type does not carry them.
		if (payload instanceof Mgram)
			{
			Mgram mgram = (Mgram)payload;
			// Determine if a payload is a candidate for queue nack'ing.
			m_isNackable = (mgram.getType() == Mgram.QUEUE_NORMAL_TYPE) ? true : false;

			// Get the output queue priority for this mgram.
			m_priority = mgram.m_prio;

			// Use the (possibly compound) destination name for block/resume
			// purposes if this is a candidate for queue nack'ing.
			String cMsgDest = null;
			// A subject that cannot be decoded is treated as absent, and the caller's destination
			// is used.
			try { cMsgDest = mgram.getSubject(); }
			catch (UTFDataFormatException e) {};
			if (cMsgDest == null)
				m_dest = dest;
			else
				{
				// Construct the compound destination reference (router + queue).
				String cQrouterGuid = mgram.getSidebandData().getRouting();
				// The compound name is router, "::", then subject: router "R1" and subject "Q"
				// give "R1::Q". An empty router gives "::Q", which never matches a plain "Q".
				if (cQrouterGuid != null)
					{
					if (cQrouterGuid.equals(""))
						m_dest = new StringBuffer("::").append(cMsgDest).toString();
					else
						m_dest = new StringBuffer(cQrouterGuid).append("::").append(cMsgDest).toString();
					}
				else
					m_dest = cMsgDest;
				}

			// Save the byte count to use for queue limiter decrement when sent.
			m_length = mgram.length();

			// Save the tracking number for future attempts to nack this payload.
			m_trackingNum = mgram.m_guarTracking;

			// Detect any specified expiration time limit
			if (mgram.isTTE())
				m_expTm = mgram.getTTE();
			else
				m_expTm = expirationTime;
			}
		else if (payload instanceof Envelope)
			{
			// The label, when present, supplies both the priority and the expiration.
			Envelope courier = (Envelope)payload;
			Label l = courier.getLabel();
			Message m = courier.getMessage();

			// Determine if a payload is a candidate for queue nack'ing.
			m_isNackable = courier.isQueueMessage() ? true : false;

			// Get the output queue priority for this courier.
			if (l != null)
				m_priority = l.getPriority();
			else
				m_priority = priority;

			// Use the (possibly compound) destination name for block/resume
			// purposes if this is a candidate for queue nack'ing.
			if (m != null)
				{
				String cMsgDest = m.getSubject();
				if (cMsgDest == null)
					m_dest = dest;
				else
					{
					// Construct the compound destination reference (router + queue).
					String cQrouterGuid = courier.getRouting();
					if (cQrouterGuid != null)
						{
						if (cQrouterGuid.equals(""))
							m_dest = new StringBuffer("::").append(cMsgDest).toString();
						else
							m_dest = new StringBuffer(cQrouterGuid).append("::").append(cMsgDest).toString();
						}
					else
						m_dest = cMsgDest;
					}
				}
			else
				m_dest = dest;

			// Save the byte count to use for queue limiter decrement when sent.
			m_length = courier.length();

			// Save the tracking number for future attempts to nack this payload.
			m_trackingNum = courier.getGuarTracking();

			// Detect any specified expiration time limit
			if (l != null)
				{
				// With a label present, the caller's expirationTime is ignored.
				java.util.Date utc = l.getExpiration();
				m_expTm = utc.getTime();
				}
			else
				m_expTm = expirationTime;
			}
		else if (payload instanceof byte[])
			{
			// The type is read at a fixed offset, so the array must be longer than Mgram.TYPE_BYTE
			// or an ArrayIndexOutOfBoundsException is thrown.
			byte[] b = (byte[])payload;

			// Determine if a payload is a candidate for queue nack'ing.
			m_isNackable = (b[Mgram.TYPE_BYTE] == Mgram.QUEUE_NORMAL_TYPE) ? true : false;

			// Use the caller's priority.
			m_priority = priority;

			// Use the caller's provided destination.
			m_dest = dest;

			// Save the byte count to use for queue limiter decrement when sent.
			m_length = b.length;

			// Save the tracking number for future attempts to nack this payload.
			m_trackingNum = trackingNum;

			// Detect any specified expiration time limit
			m_expTm = expirationTime;
			}
		else
			{
			// Indicate nothing to track.
			m_isNackable = false;

			// Use the caller's priority.
			m_priority = priority;

			// Use the caller's provided destination.
			m_dest = dest;

			// No byte count is known for other payload types.
			m_length = 0;

			// Save the caller's tracking number.
			m_trackingNum = trackingNum;

			// Detect any specified expiration time limit
			m_expTm = expirationTime;
			}
		}


  /**
   * @return The payload destination.
   */
  public String getDestination()
  	{ return m_dest; }


  /**
	 * @return The expiration time, or 0 if none is set.
   */
	public long getExpirationTime()
  	{ return m_expTm; }


  /**
   * @return The payload byte size.
   */
  public int getLength()
		{ return m_length; }


  /**
   * @return The payload.
   */
  public Object getPayload()
  	{ return m_payload; }


  /**
   * @return This payload's output queue priority.
   */
  public int getPriority()
  	{ return m_priority; }


  /**
   * @return The assigned tracking number for guaranteed messaging.
   */
  public long getTrackingNum()
  	{ return m_trackingNum; }


  /**
   * @return The payload's nack'able status.
   */
  public boolean isNackable()
  	{ return m_isNackable; }


	}
