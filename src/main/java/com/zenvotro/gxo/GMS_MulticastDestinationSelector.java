package com.zenvotro.gxo;

import com.zenvotro.concepts.UserID;

/**
  * The semantics for a multicast destination selector is to
  * send the message to a set of destinations.
  */
public interface GMS_MulticastDestinationSelector extends GMS_DestinationSelector 
{
  /**
   * Adding users changes the set the message is sent to.
   */
  public void includeUser(UserID userID);
  public void excludeUser(UserID userID);
}
