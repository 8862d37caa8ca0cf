package com.zenvotro.sonicmq;

import com.zenvotro.naming.ContextManager;

/**
 * This class is the XBridge implementation of the GND_Collection at the
 * root of the directory tree.
 *
 */

public class GND_InitialContext extends GND_CollectionImpl {
  
  public GND_InitialContext(){
    // The root is named "/" with an empty parent and shares the manager's root tree instead of a
    // new Hashtable.
    super("", "/", ContextManager.getContextManager().getRootTree(),
	  ContextManager.getContextManager());
  }

}
