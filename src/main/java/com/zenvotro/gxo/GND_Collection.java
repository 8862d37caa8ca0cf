package com.zenvotro.gxo;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.NamingException;

/** This gives the operations for a collection of Global unique Objects */
public interface GND_Collection extends Context
{
  /** @return the bound object, or null if the name is not bound **/
  public Object lookupXO(String name)
    throws NamingException, GXO_AccessDeniedException;

  /** define an object in th collection */
  public void bindXO(String name, Object xo)
    throws NamingException, GXO_IllegalObjectException, GXO_AccessDeniedException;

  /**
   * The child is created under this collection by name.
   */
  public GND_Collection createChildCollection(String name)
    throws NamingException, GXO_AccessDeniedException;

  public void addCollectionListener(GND_CollectionListener listener)
    throws GXO_AccessDeniedException;

  /**
   * No exception is declared, so removing an unregistered listener is not reported.
   */
  public void removeCollectionListener(GND_CollectionListener listener);
}
