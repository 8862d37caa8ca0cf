package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

import progress.message.util.EAssertFailure;

/**
The Label class encapsulates the "characteristics" of a message.

<p>
<em>This class is not threadsafe!</em>
Multiple threads cannot use one instant of Label simultaneously.
*/
public class Label implements Cloneable {
	
	private int routeLimit;
	private boolean guaranteed;
	// If we have an expiration, we send it as an absolute
	private Date expiration;
	// Time at which we published the message. Note this should not be
	// used by customer code!!!
	private Date publishTime;
	private boolean persistent;
	private boolean nonStop;
	private byte priority;
	private byte replyPriority;

	/**
	The default empty constructor.
	*/

    public Label() {
		guaranteed = false;
		expiration = null;
		persistent = false;
		// A new Label has a route limit of 7 and priority 0.
		routeLimit = 7;
		priority = 0;
		replyPriority = 0;
    }

	/**
	The copy constructor. 
	@param label the Label object to copy
	*/
	public Label(Label label)
	{
		// The Date objects are shared rather than duplicated.
		guaranteed = label.guaranteed;
		expiration = label.expiration;
		routeLimit = label.routeLimit;
		publishTime = label.publishTime;
		persistent = label.persistent;
		nonStop = label.nonStop;
		priority = label.priority;
		replyPriority = label.replyPriority;
	}
	/**
	Returns a copy of this object. The dates of the cloned object
	are copies rather than shared.
	@return a copy of this Label object
	<br>
	*/
	public Object clone()
	{
		try {
			Label a;
			// The shallow clone copies all the primitive fields; the Dates are then replaced with
			// copies.
			a = (Label) super.clone();
			if(expiration != null) a.setExpiration(new Date(expiration.getTime()));
			if(publishTime != null) a.setPublishTime(new Date(publishTime.getTime()));
			return a;
		} catch( CloneNotSupportedException e ) {
			throw new EAssertFailure(e.toString(),e);
		}
	}
	
	public boolean equals(Label otherLabel) {
		boolean equal = (guaranteed==otherLabel.guaranteed &&
			 nonStop==otherLabel.nonStop &&
				  persistent==otherLabel.persistent &&
					   routeLimit==otherLabel.routeLimit &&
						priority==otherLabel.priority &&
						 replyPriority==otherLabel.replyPriority);
		// Need to compare publish time and expiration..
		if(equal) {
			if(publishTime == null) {
				equal &= (otherLabel.publishTime == null);
			}
			else {
				equal &= (otherLabel.publishTime != null &&
						  publishTime.getTime() == otherLabel.publishTime.getTime());
			}
			if(expiration == null) {
				equal &= (otherLabel.expiration == null);
			}
			else {
				equal &= (otherLabel.expiration != null &&
						  expiration.getTime() == otherLabel.expiration.getTime());
			}
		}
				
		return equal;
	}
	
    /**
     * The expiration date.
     *
     * @return The expiration date.
     */
    public synchronized Date getExpiration()
    {
		return expiration;
    }


    public byte getPriority() { return(priority); }

	/**
	Returns the publishTime. <em>This should not be used by
	client code.</em>
	@return the publishTime
	*/
    public synchronized Date getPublishTime()
    {
		return publishTime;
    }

    public byte getReplyPriority() { return(replyPriority); }

	/**
	Tells whether we are storing this message.
	@return true if we are guaranteeing delivery of this message
	*/
    public synchronized boolean isGuaranteed()
    {
		return guaranteed;
    }

    public boolean isNonStop() { return(nonStop); }

	/**
	Returns the routeLimit, which is the highest tier that is
	allowed to receive this message.
	@return the routeLimit
	*/
	public synchronized int getRouteLimit() {
		return(routeLimit);
	}

	/**
	Returns true if the message is being persisted. 
	@return if the message is persistent
	*/
	public synchronized boolean isPersistent()
	{
		// A guaranteed message always counts as persistent, even when persistent is false.
		return persistent || guaranteed;
	}

	public static final int length(){

		// 14 bytes = boolean 1 + long 8 + boolean 1 + int 4, the size written by serialize.
		return(14);

	}
	public void serialize(DataOutput os) 
		throws IOException
	{
		// The field order here must match unserialize exactly.
		os.writeBoolean(guaranteed);
		// Need to use -1 as an indication of a null expiration . So
		// we don't allow an actual expiration time of -1
		if(expiration == null) {
			os.writeLong(-1);
		}
		else {
			os.writeLong(expiration.getTime());
		}
		os.writeBoolean(persistent);
		// Priority, reply priority, nonStop and publish time are not written to the stream.
		os.writeInt(routeLimit);
	}

    /**
     * Set the expiration date.
     *
     * @param expiration New expiration date.
     */
    public synchronized void setExpiration(Date expiration)
    {
		this.expiration = expiration;
    }


    /**
     * The guaranteed flag
     *
     * @param guaranteed <code>true</code> if we use store messages, false otherwise
     */
    public synchronized void setGuaranteed(boolean guaranteed)
    {
		this.guaranteed = guaranteed;
    }


    public void setNonStop(boolean v) { nonStop = v; }


    /**
     * Sets the persistent flag.
     *
     * @param persistent <code>true</code> if we use persistent storage, false otherwise
     */
    public synchronized void setPersistent(boolean persistent)
    {
		this.persistent = persistent;
    }


    // Clamps the priority to the range 0..12
    public void setPriority(byte prio)
    {
		// The clamp keeps priority between 0 and 12, e.g. 20 becomes 12 and -3 becomes 0.
		if(prio > Mgram.MAX_PRIORITY) {
			prio = Mgram.MAX_PRIORITY;
		}
		else if(prio < 0) {
			prio = 0;
		}
		priority = prio;
    }

    /**
     * Sets the publish time.
     *
     * @param publishTime New publish time.
     */
    public synchronized void setPublishTime(Date publishTime)
    {
		this.publishTime = publishTime;
    }


    public void setReplyPriority(byte prio)
    {
		// Unlike setPriority, this value is stored without clamping.
		replyPriority = prio;
    }

	/**
	Sets the routeLimit.
	@param routeLimit the maximum tier number that can receive messages 
	using this settings
	@see Label#getRouteLimit()
	*/
	public synchronized void setRouteLimit(int routeLimit) {
		this.routeLimit = routeLimit;
	}

	public static Label unserialize(DataInput is) 
		throws IOException
	{
		Label label = new Label();
		label.guaranteed = is.readBoolean();
		long tempTime = is.readLong();
		// A value of -1 stands for no expiration, so a real expiry of -1 ms cannot be represented.
		label.expiration = (tempTime == -1) ? null : new Date(tempTime);
		label.persistent = is.readBoolean();
		label.routeLimit = is.readInt();
		return label;
	}
}
