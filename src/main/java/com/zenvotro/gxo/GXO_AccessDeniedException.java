/*
 * Checked GXO exception without a message, thrown when an operation is denied.
 */
package com.zenvotro.gxo;

public class GXO_AccessDeniedException extends GXO_Exception {
}
