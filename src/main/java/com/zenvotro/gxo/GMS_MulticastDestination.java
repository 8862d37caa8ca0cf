package com.zenvotro.gxo;

import java.util.Enumeration;

/** A multicast destination is a place that accepts a list of user destinations
  */
public interface GMS_MulticastDestination extends GMS_Destination 
{
  /**
   * Count of the destinations returned by getDestinations.
   */
  public int getNumDestinations();
  public Enumeration getDestinations();
}
