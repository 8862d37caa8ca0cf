/*
 * Listener told, through a GND_CollectionEvent, when a collection is created or destroyed.
 */
package com.zenvotro.gxo;

import java.util.EventListener;

/** listans for collection changes. **/
public interface GND_CollectionListener extends EventListener 
{
  public void collectionCreated(GND_CollectionEvent event);

  public void collectionDestroyed(GND_CollectionEvent event);
}
