/*
 * A naming context that acts as a GND_Collection. Each collection creates its children through its
 * own GND_CollectionCreator, which builds GND_CollectionImpl instances that share this
 * collection's context manager. Binding accepts only streams and collections, while lookup returns
 * whatever is stored under the name without checking its type.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GND_Collection;
import com.zenvotro.gxo.GND_CollectionListener;
import com.zenvotro.gxo.GXO_AccessDeniedException;
import com.zenvotro.gxo.GXO_IllegalObjectException;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextImpl;
import com.zenvotro.naming.ContextInstanceFactory;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;

import java.util.Hashtable;

/** The implementation of the GND_Collection.
 *
 */
public class GND_CollectionImpl extends ContextImpl
  implements GND_Collection
{
  private ContextInstanceFactory m_collectionCreator;

  protected GND_CollectionImpl(String aParentName, String aMyName, 
			       Hashtable aDirectory, ContextManager aManager ) {
    super(aParentName, aMyName, aDirectory, aManager);
    // The creator gets aManager, so child collections share this collection's context manager.
    m_collectionCreator = new GND_CollectionCreator(aManager);
  }
  
  // --------------------------- GXO Methods --------------------
  /** Creates a child GND_Collection.
   */
  public GND_Collection createChildCollection(String aName) 
    throws NamingException, GXO_AccessDeniedException
    {
      // The cast holds because createSubcontext below builds children with m_collectionCreator,
      // which returns GND_CollectionImpl.
      return (GND_Collection) createSubcontext(aName);
    }
  
  public Context createSubcontext(String aName) throws NamingException
    {
      // The single-argument form always passes the collection creator as the factory, so a
      // subcontext made by any caller is a collection.
      return super.createSubcontext(aName, m_collectionCreator);
    }

  public Object lookupXO(String aName) 
    throws NamingException, GXO_AccessDeniedException
    {
      // No type check is done on lookup
      return super.lookup(aName);
    }
  
  public void bindXO(String aName, Object aXO) 
    throws NamingException, GXO_IllegalObjectException,
    GXO_AccessDeniedException
    {
      // Any other object, including null, is rejected with GXO_IllegalObjectException and never
      // reaches the directory.
      if ((aXO instanceof GMS_Stream) || (aXO instanceof GND_Collection))
	super.bind(aName, aXO);
      else
	throw new GXO_IllegalObjectException(aXO);
    }
  // --------------------------- GND_CollectionMethods  --------------------
  
  /** Adds a listener to this GND_Collection 
   */
  public void addCollectionListener(GND_CollectionListener aListener)
    throws GXO_AccessDeniedException
    {
      // Do nothing at the moment
    }
  
  /** Removes a listener from this GND_Collection.*/
  public void removeCollectionListener(GND_CollectionListener aListener) {
    // Do nothing at the moment
  }
  
}
