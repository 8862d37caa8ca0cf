package com.zenvotro.naming;

import java.util.Hashtable;

/**
 * A context of the naming tree: a table of names bound to objects, child contexts among them.
 * Names are single path elements.
 */
public abstract class ContextImpl implements Context
{
  /**
   * The absolute name of this context, such as "/" for the root or "/streams".
   */
  private String m_name;
  /**
   * The table is kept as passed in, not copied, so every holder of the same table sees bindings
   * made here.
   */
  private Hashtable m_directory;

  /**
   * The manager is not needed here; subclasses keep it for their children.
   */
  protected ContextImpl(String aParentName, String aMyName,
			Hashtable aDirectory, ContextManager aManager) {
    // The names are joined as given with no separator added: "/" + "streams" gives "/streams".
    m_name      = aParentName + aMyName;
    m_directory = aDirectory;
  }

  /**
   * Creates a child context with aFactory and binds it under aName.
   * @exception NamingException if aName is already bound
   */
  protected Context createSubcontext(String aName, ContextInstanceFactory aFactory)
    throws NamingException
    {
      // The child is built before its name is checked, so if bind throws, the new context is
      // dropped and nothing is bound.
      ContextImpl child = aFactory.newContextInstance(m_name, aName);
      bind(aName, child);
      return child;
    }

  /**
   * @return the object bound under aName, or null if the name is not bound
   */
  public Object lookup(String aName)
    {
      // Hashtable.get is itself synchronized, so no extra lock is taken for a read.
      return m_directory.get(aName);
    }

  /**
   * @exception NamingException if aName is already bound
   */
  public void bind(String aName, Object aObject) throws NamingException
    {
      // Holding the table's lock makes the check and the put one step, so two threads binding the
      // same name cannot both succeed.
      synchronized (m_directory) {
	if (m_directory.containsKey(aName))
	  throw new NamingException(aName + " is already bound in " + m_name);
	// Hashtable rejects a null name or a null object with a NullPointerException.
	m_directory.put(aName, aObject);
      }
    }
}
