package com.zenvotro.naming;

import java.util.Hashtable;

/**
 * Holds the root of the process-wide naming tree.
 */
public class ContextManager
{
  /**
   * Null until setContextManager is called; reads and writes take no lock.
   */
  private static ContextManager s_contextManager;

  /**
   * The bindings of the root context, shared by every initial context.
   */
  private Hashtable m_rootTree = new Hashtable();

  public static void setContextManager(ContextManager aManager) {
    s_contextManager = aManager;
  }

  public static ContextManager getContextManager() {
    return s_contextManager;
  }

  /**
   * Returns the live table, not a copy, so bindings put into it are seen everywhere it is used.
   */
  public Hashtable getRootTree() {
    return m_rootTree;
  }
}
