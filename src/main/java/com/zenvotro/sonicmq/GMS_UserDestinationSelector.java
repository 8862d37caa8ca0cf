package com.zenvotro.sonicmq;

import com.zenvotro.concepts.UserID;

/**
 * Defines a standard object for GXO UserIDSelector's which have been set
 * to specify a single destination user. This selector is for use by
 * GMS_StreamPublisher's.
 *
 */

public class GMS_UserDestinationSelector 
  extends    GMS_DestinationImpl
  implements com.zenvotro.gxo.GMS_UserDestinationSelector
{
  /**
   * The "Y" prefix marks an included user; GMS_UserSelector matches the whole entry "Y<id>".
   */
  public void setUserID(String userID)
  {
    // Set destination only to this user
    setDestinationString("Y" + userID);
  }
  
  public void setUserID(UserID userID)
  {
    setUserID(userID.toString());
  }

}
