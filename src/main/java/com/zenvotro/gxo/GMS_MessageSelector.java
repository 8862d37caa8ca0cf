package com.zenvotro.gxo;

/** selects messages of a particular type.  This type is dependent upon
  * implementation.  So for SonicMQ this is a SQL-like syntax where the properties 
  * of the message are specified with message.property syntax, etc...
  */
public interface GMS_MessageSelector 
{
  /** 
   * a convenience for sub-interfaces that see instances of themselves.
   * They attempt to merge themselves and the incoming as best they can.
   * <p>For most incoming stuff, {@link #toString} will do
   */
  public GMS_MessageSelector mergeWithSelector(GMS_MessageSelector selector) throws GXO_ConflictingSelectorException;

  /** 
    * get the parameter structure that has to be interpreted by the implementation's
    * message queue.. 
    */
  public String toString();
}
