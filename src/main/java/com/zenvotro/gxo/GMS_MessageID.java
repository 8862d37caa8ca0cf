package com.zenvotro.gxo;

import java.io.Externalizable;

/** This is used to identify a message. **/
public interface GMS_MessageID extends Externalizable 
{
  /** for convenience **/
  public boolean equals(GMS_MessageID id);
  
  /**
   * Equality between ids is decided on this string.
   */
  public String toString();
}
