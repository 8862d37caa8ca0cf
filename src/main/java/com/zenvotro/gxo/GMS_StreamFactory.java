package com.zenvotro.gxo;

import java.util.Hashtable;

/** This is used to open a stream.  Streams are within a group context. */
public interface GMS_StreamFactory 
{
  /** Get a name used for debugging. **/
  public String getConnectionID() throws GXO_Exception;

  /** Configures the factory. This is from being a JavaBean. **/
  public void setProperty(String name, Object property)
  ;

  /** Create and open a specific stream from the factory. **/
  public GMS_Stream createStream(String streamName, Hashtable properties) 
    throws GXO_Exception;

  /**
   * Releases the factory; streams should not be created afterwards.
   */
  public void dispose();
}
