package com.zenvotro.gxo;

/** The core class for GXO exceptions. **/
public class GXO_Exception extends java.lang.Exception {
	/**
	 * The description becomes the exception message.
	 */
	public GXO_Exception(String desc) {
		super(desc);
	}

	public GXO_Exception() {
		super();
	}
}
