package com.zenvotro.sonicmq;

import com.zenvotro.concepts.UserID;

/** The implementation of a UserID selector to allow messages to be directed
 *  to a specific group of users.<p>
 *
 *  This selector is for use by GMS_Stream.createMessageSelector().<p>
 *  
 *  Valid selections include setUserID(): Will only allow destination Messages
 *  for the given user.
 */

public class GMS_UserSelector 
  extends    GMS_BaseMessageSelector 
  implements com.zenvotro.gxo.GMS_UserSelector
{
  /**
   * String.valueOf turns a null userID into the text "null" rather than throwing.
   */
  public void setUserID(UserID userID)
  {
    // Quotes are doubled so the user ID stays inside the string literals
    String id = String.valueOf(userID).replace("'", "''");

    // Accepts messages sent to all users unless this user is excluded,
    // and messages addressed to this user
    addSelector(
	 "(" + GXO_JMSConstants.GXO_DESTINATION_PROPERTY + " LIKE '%" + 
	 GXO_JMSConstants.GXO_DESTINATION_ALL +
	 "%' AND NOT " + listHolds("N" + id) + ") OR " +
	 listHolds("Y" + id));
  }

  /**
   * The test that the comma separated destination list holds the whole entry given, so that
   * user 1 does not match the entry of user 12.
   */
  private static String listHolds(String entry)
  {
    String p = GXO_JMSConstants.GXO_DESTINATION_PROPERTY;
    return "(" + p + " = '" + entry + "' OR " + p + " LIKE '" + entry + ",%' OR " +
      p + " LIKE '%," + entry + "' OR " + p + " LIKE '%," + entry + ",%')";
  }
}
