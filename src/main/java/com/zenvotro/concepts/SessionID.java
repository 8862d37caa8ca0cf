package com.zenvotro.concepts;

import java.io.Serializable;

/** This defines an ID that can be used with usage logs and persist reliably */
public interface SessionID extends Serializable
{
  /**
   * Compares against another session id rather than overriding Object.equals.
   */
  public boolean equals(SessionID s);
  public String getID();
}
