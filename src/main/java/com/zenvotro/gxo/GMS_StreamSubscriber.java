package com.zenvotro.gxo;

/** This Stream is used to read data from the stream. 
  * Typically when something is read from the stream, 
  * the data must be match (or "taken") by exactly one reader.
  * When data is written to the stream, one or more readers
  * may read the data.  In the case where there are no 
  * current readers, the data is thrown away.
  */
public interface GMS_StreamSubscriber 
{
	/** creates and returns a message selector. **/
	public GMS_MessageSelector createMessageSelector(String query);

	/** the implementation needs the parametersets a message selector to one
	  * or more objects which can interpret it.
	  */
	public void setSelector(GMS_MessageSelector selector)
		throws GXO_Exception;

    /** Registers an asynchronous message listener.  The parameters are directly passed
      * to the implementation subscriber.
      */
	public void setMessageListener(GMS_MessageListener listener)
		throws GXO_Exception;

     /** @exception GXO_MessageException **/
	public GMS_Message receiveMessage() 
		throws GXO_MessageException;
}
