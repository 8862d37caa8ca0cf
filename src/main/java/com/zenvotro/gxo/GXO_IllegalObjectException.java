package com.zenvotro.gxo;

/**
 * Raised when an object that is neither a stream nor a collection is bound in a collection.
 */
public class GXO_IllegalObjectException extends GXO_Exception {
	/**
	 * String concatenation turns a null object into the text "null", so no check is needed before
	 * building the message.
	 */
	public GXO_IllegalObjectException(Object xo) {
		super("Illegal object: " + xo);
	}
}
