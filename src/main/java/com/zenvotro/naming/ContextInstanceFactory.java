package com.zenvotro.naming;

/**
 * Builds the child contexts of ContextImpl.createSubcontext, so that a subclass gets children
 * of its own type.
 */
public interface ContextInstanceFactory
{
  /**
   * Receives this context's absolute name and the child's name, in that order, as
   * ContextImpl.createSubcontext passes them.
   */
  public ContextImpl newContextInstance(String aParentName, String aMyName);
}
