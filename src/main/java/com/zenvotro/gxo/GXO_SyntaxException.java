package com.zenvotro.gxo;

/**
 * Raised when a destination query string is malformed.
 */
public class GXO_SyntaxException extends GXO_Exception {
}
