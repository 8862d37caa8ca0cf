package com.zenvotro.gxo;

import java.io.Serializable;

/** This is a message which has an
  * object in the body, similar to a JMS Object Message. 
  */
public abstract class GMS_ObjectMessage extends GMS_Message
{
	/**
	 * The object must be serializable to travel in the message body.
	 */
	public abstract void setObject(Serializable object) throws GXO_Exception;

	public abstract Serializable getObject() throws GXO_Exception;
}
