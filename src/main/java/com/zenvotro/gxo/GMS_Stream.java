package com.zenvotro.gxo;

/** This is returned from a factory after a connection is made. */
public interface GMS_Stream 
{
  /**
   * The name the stream was created under.
   */
  public String getName();

  /**
   * Each call gives a new subscriber for reading.
   */
  public GMS_StreamSubscriber createSubscriber();

  public GMS_StreamPublisher createPublisher();
  
  /** @exception GXO_AccessDeniedException if searching the stream is not permitted **/
  public GMS_Destination findDestination(GMS_DestinationSelector selector) throws GXO_AccessDeniedException;
}
