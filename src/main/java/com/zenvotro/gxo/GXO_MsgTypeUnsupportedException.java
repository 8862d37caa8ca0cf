package com.zenvotro.gxo;

/**
 * Raised when a message of an unsupported type is to be created.
 */
public class GXO_MsgTypeUnsupportedException extends GXO_Exception {
	/**
	 * The type appears in the text as the plain number the caller passed.
	 */
	public GXO_MsgTypeUnsupportedException(short type) {
		super("Unsupported message type: " + type);
	}
}
