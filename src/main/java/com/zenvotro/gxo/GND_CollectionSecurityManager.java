package com.zenvotro.gxo;

/** This checks GXO/GND permissions **/
public interface GND_CollectionSecurityManager
{
  /** This is allowing an application to listen.  This is an application-driven
    * bean introspection scheme, which goes against the bean style design pattern.
    * It also goes against Naming/Directory Service design patterns because a directory 
    * service offers fine-grained access control to a hierarchial data.  Under normal
    * circumstances, this encourages putting entries in the context.  This in turn 
    * causes duplication.  The JNDI schema (and IFC Module->Entity->Contact hierarchy)
    * attempts to tame this. With that note, this is offered to avoid development of
    * a second means for the GXO Provider to register itself with the group.
    */
  public boolean canListen();

  /**
   * Governs bindXO; a false result is expected to lead to an access-denied exception.
   */
  public boolean canBind();

  /**
   * Governs lookupXO.
   */
  public boolean canLookup();

  /** Creation Restrictions are indicate by the boolean. */
  public boolean canCreateChild();
}
