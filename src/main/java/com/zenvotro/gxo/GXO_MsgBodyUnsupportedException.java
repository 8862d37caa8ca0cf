package com.zenvotro.gxo;

/**
 * Raised when a message body type has no GMS or JMS counterpart.
 */
public class GXO_MsgBodyUnsupportedException extends GXO_Exception {
	/**
	 * message must not be null here, since its body type is read to build the text.
	 */
	public GXO_MsgBodyUnsupportedException(GMS_Message message) {
		super("Unsupported message body type: " + message.getBodyType());
	}

	/**
	 * The message may be null.
	 */
	public GXO_MsgBodyUnsupportedException(javax.jms.Message message) {
		// Concatenation prints a null message as "null"; otherwise the JMS message's own string
		// form is used.
		super("Unsupported message body: " + message);
	}
}
