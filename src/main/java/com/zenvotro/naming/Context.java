package com.zenvotro.naming;

/** A node of the in-memory naming tree. */
public interface Context
{
  /**
   * Creates a child context bound under name in this context.
   * @exception NamingException if name is already bound
   */
  public Context createSubcontext(String name) throws NamingException;
}
