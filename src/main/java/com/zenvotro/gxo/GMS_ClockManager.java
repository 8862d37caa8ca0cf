package com.zenvotro.gxo;

/** A group shares a common clock. */
public class GMS_ClockManager 
{
}
