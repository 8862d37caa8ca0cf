/*
 * Checked GXO exception without a message, declared by GMS_MessageSelector.mergeWithSelector.
 */
package com.zenvotro.gxo;

public class GXO_ConflictingSelectorException extends GXO_Exception {

}
