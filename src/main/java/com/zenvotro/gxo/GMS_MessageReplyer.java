/*
 * Callback handed to onRequest so a listener can answer a request.
 */
package com.zenvotro.gxo;

/** Callback reply mechanism. **/
public interface GMS_MessageReplyer 
{
  public void reply(GMS_Message reply, GMS_Message original) throws GXO_Exception;
}
