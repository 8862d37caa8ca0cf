package com.zenvotro.gxo;

import java.util.EventObject;

/**
 * Tells a GND_CollectionListener of a change in its collection, the event source.
 */
public class GND_CollectionEvent extends EventObject {
	/**
	 * The source is the collection that changed; getSource returns it typed as Object, so
	 * listeners cast it back.
	 */
	public GND_CollectionEvent(GND_Collection source) {
		super(source);
	}
}
