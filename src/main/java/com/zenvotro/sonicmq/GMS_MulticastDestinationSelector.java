/*
 * Builds a destination string from lists of included and excluded users and stores it in the
 * inherited destination string. getDestinationString rebuilds that string from the lists unless
 * setQueryString has supplied it directly. includeUser and excludeUser drop any string set that
 * way.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.concepts.UserID;
import com.zenvotro.gxo.GXO_SyntaxException;

import java.util.Enumeration;
import java.util.Vector;

public class GMS_MulticastDestinationSelector extends GMS_DestinationImpl 
implements com.zenvotro.gxo.GMS_MulticastDestinationSelector
{

  private Vector m_includeUsers = new Vector();
  private Vector m_excludeUsers = new Vector();
  /**
   * True only after setQueryString; while false, every read of getDestinationString rebuilds the
   * list.
   */
  private boolean m_updatedDestination = false;

  public void includeUser(UserID userID)
  {
    // Stores the ID's toString value; duplicates are kept.
    m_includeUsers.addElement(userID.toString());
    m_updatedDestination = false;
  }
  public void excludeUser(UserID userID)
  {
    m_excludeUsers.addElement(userID.toString());
    m_updatedDestination = false;
  }
  
  public String buildList()
  {
    StringBuffer queryString = new StringBuffer();

    // With no users in either list, the result is GXO_DESTINATION_ALL alone.
    if(m_excludeUsers.size() == 0 && m_includeUsers.size() == 0)
    {
      return GXO_JMSConstants.GXO_DESTINATION_ALL;
    }

    // without exclusions, list only the users to send it to
    if(m_excludeUsers.size() == 0)
    {
      // Each user becomes 'Y' followed by the ID, joined by commas; users a and b give "Ya,Yb".
      Enumeration enumeration = m_includeUsers.elements();

      while(enumeration.hasMoreElements())
      {
        String userID;

        if(queryString.length() != 0) queryString.append(',');
        userID = (String)enumeration.nextElement();
        queryString.append('Y');
        queryString.append(userID);
      }
    }
    else
    {
      // Any exclusion makes the string start with GXO_DESTINATION_ALL and add ",N" plus the ID for
      // each excluded user, while the included users are ignored; excluding c gives that value
      // followed by ",Nc".
      String userID;
      Enumeration enumeration = m_excludeUsers.elements();
      
      queryString.append(GXO_JMSConstants.GXO_DESTINATION_ALL);

      while(enumeration.hasMoreElements())
      {
        queryString.append(',');
        userID = (String)enumeration.nextElement();
        queryString.append('N');
        queryString.append(userID);
      }
    }
    return queryString.toString();
  }

  public String getDestinationString()
  {
    if(!m_updatedDestination)
    {
      setDestinationString(buildList());
    }

    return m_destinationString;
  }

  public String toString()
  {
    return getDestinationString();
  }

  public void setQueryString(String query) throws GXO_SyntaxException 
  {
    setDestinationString(query);
    // Keeps the given query until the next includeUser or excludeUser call.
    m_updatedDestination = true;
  }
}
