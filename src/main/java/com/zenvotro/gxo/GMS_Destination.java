package com.zenvotro.gxo;

import java.io.Externalizable;

/** This is used to address, this connotes an implementation which has a location. */
public interface GMS_Destination extends Externalizable
{
  /**
   * The string form is how implementations carry the address.
   */
  public String toString();
}
