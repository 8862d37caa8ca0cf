package com.zenvotro.naming;

/**
 * Raised when a name cannot be bound in a context.
 */
public class NamingException extends Exception
{
  /**
   * ContextImpl.bind puts both the name and the context's absolute name into desc.
   */
  public NamingException(String desc) {
    super(desc);
  }
}
