/*
 * Checked GXO exception without a message, declared by GMS_StreamSubscriber.receiveMessage.
 */
package com.zenvotro.gxo;

public class GXO_MessageException extends GXO_Exception {}
