package com.zenvotro.gxo;

/** This allows writing to the stream.  
  */
public interface GMS_StreamPublisher 
{
  /**
   * The returned selector is used to find a destination for sendMessage.
   */
  public GMS_DestinationSelector createDestinationSelector(String name);

  public GMS_Message createMessage(short messageType, short bodyType)
    throws GXO_Exception;

  /**
   * Sends and waits up to timeout for a reply message.
   */
  public GMS_Message request(
    GMS_Message message, GMS_Destination dest, long timeout) 
      throws GXO_Exception;

  /** @see #broadcast **/
  public void sendMessage(GMS_Message message, GMS_Destination dest)
    throws GXO_Exception;

  /** sends the message without a specific destination **/
  public void broadcast(GMS_Message message) 
    throws GXO_Exception;
}
