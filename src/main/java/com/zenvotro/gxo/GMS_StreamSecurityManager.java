/*
 * Yes-or-no permission checks for searching, subscribing and publishing on a stream.
 */
package com.zenvotro.gxo;

/**
 * Handles the stream's security
 */
public interface GMS_StreamSecurityManager 
{
  public boolean canSearch();
  public boolean canCreateSubscriber();
  public boolean canCreatePublisher();
}
