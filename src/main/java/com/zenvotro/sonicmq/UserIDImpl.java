package com.zenvotro.sonicmq;

import com.zenvotro.concepts.UserID;

/**
 * A user id; its string form is the trimmed id itself, from which selectors and destination
 * strings are built.
 */
public class UserIDImpl implements UserID
{
  private String m_id;

  public UserIDImpl(String id)
  {
    // Trimming makes " bob " and "bob" the same id; a null id throws NullPointerException here.
    m_id = id.trim();
  }

  public String getID()
  {
    return m_id;
  }

  public boolean equals(UserID userID)
  {
    return userID != null && m_id.equals(userID.getID());
  }

  public String toString()
  {
    return m_id;
  }
}
