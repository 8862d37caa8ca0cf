package com.zenvotro.gxo;

public abstract class GMS_TextMessage extends GMS_Message
{
	/**
	 * Replaces the text body.
	 */
	public abstract void setText(String text) throws GXO_Exception;

	/** 
	  * Extract the text from this message.
	  */
	public abstract String getText() throws GXO_Exception;
}
