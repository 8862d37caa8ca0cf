package com.zenvotro.gxo;

import java.io.Externalizable;

/** This is how to select a Destination, just like SQL or LDAP Query
  * to find the information. 
  */
public interface GMS_DestinationSelector extends Externalizable 
{
  /** @exception GXO_SyntaxException **/
  public void setQueryString(String query) throws GXO_SyntaxException;
}
