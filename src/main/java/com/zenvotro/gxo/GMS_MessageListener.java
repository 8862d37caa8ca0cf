package com.zenvotro.gxo;

/** A message listener gets messages asynchronously*/
public interface GMS_MessageListener 
{
  /**
   * Called for plain deliveries; onRequest is used when a reply is expected.
   */
  public void onMessage(GMS_Message message);
  public void onRequest(GMS_Message message, GMS_MessageReplyer replyer);
}
