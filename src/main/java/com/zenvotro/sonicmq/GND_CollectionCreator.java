/*
 * Builds the child collections for the naming layer: each new context gets a fresh empty Hashtable
 * as its directory and the context manager given to this creator.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.naming.ContextImpl;
import com.zenvotro.naming.ContextInstanceFactory;
import com.zenvotro.naming.ContextManager;

import java.util.Hashtable;

/**
 * This class creates GND_Collection Objects
 *
 */

class GND_CollectionCreator implements ContextInstanceFactory {
  /**
   * A pointer to the containing Naming Manager
   */
  private ContextManager m_contextManager;

  public GND_CollectionCreator (ContextManager cm) {
    m_contextManager = cm;
  }

  public ContextImpl newContextInstance(java.lang.String aParentName,
					java.lang.String aMyName) {
    // A parent name such as "/music" becomes "/music/" before it is passed on; a name that already
    // ends in "/" is left unchanged.
    if (!aParentName.endsWith("/"))
      aParentName += "/";

    return new GND_CollectionImpl(aParentName, aMyName,
				  new Hashtable(), m_contextManager);
  }
}
