package com.zenvotro.gxo;

import com.zenvotro.concepts.UserID;

/** 
  * The semantics for a user destination selector is to
  * send the message to an entity named by a user id.  
  */
public interface GMS_UserDestinationSelector extends GMS_DestinationSelector 
{
  /**
   * Both overloads name the same target; the UserID form takes its identity from the id.
   */
  public void setUserID(String user);
  public void setUserID(UserID userID);
}
