package com.zenvotro.gxo;

import com.zenvotro.concepts.UserID;

/**
  * This qualifies messages by UserID's.
  *
  * <p>The UserManager message conversation is private between the
  * message source and destination, so this contains the couplet
  * that does that -- the combination, ths UserID local to the client that created it
  * and the UserID used by the server-side.
  *
  */
public interface GMS_UserSelector extends GMS_MessageSelector 
{
  /**
   * Restricts delivered messages to those tied to this user.
   */
  public void setUserID(UserID userID);
}
