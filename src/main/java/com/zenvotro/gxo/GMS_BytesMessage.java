package com.zenvotro.gxo;

/** This is a message with the content is 
  * a byte array, similar to a JMS Bytes Message. 
  */
public abstract class GMS_BytesMessage extends GMS_Message
{
	/**
	 * Appends one byte to the body.
	 */
	public abstract void writeByte(byte b) throws GXO_Exception;

	public abstract void writeBytes(byte[] b) throws GXO_Exception;

	/**
	 * Appends count bytes of b beginning at index start.
	 */
	public abstract void writeBytes(byte[] b, int start, int count) throws GXO_Exception;

	/** 
	  * Extract the bytes from this message.
	  */
	public abstract byte[] getBytes() throws GXO_Exception;
}
