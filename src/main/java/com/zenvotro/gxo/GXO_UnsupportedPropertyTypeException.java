package com.zenvotro.gxo;

/** This indicates that a property type is not supported.
  */
public class GXO_UnsupportedPropertyTypeException extends GXO_Exception 
{
}
