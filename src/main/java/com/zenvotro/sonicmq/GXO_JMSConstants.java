package com.zenvotro.sonicmq;

/**
 * Defines a set of application specific constants.
 */

public class GXO_JMSConstants
{

  /**
   * The following attribute is a definition of the attribute used to
   * store the selected destination for any given message.
   */
  public static final String GXO_DESTINATION_PROPERTY = "GXO_Destination";

  /**
   * The following attribute is a definition of the attribute used to
   * store the message type (i.e. text, object, etc).
   */
  public static final String GXO_MESSAGE_TYPE = "gxo_message_type";

  /**
   * Destination value that addresses all users.
   */
  public static final String GXO_DESTINATION_ALL   = "!";

  /**
   * The property name that is used to store the stream ID.
   */
  public static final java.lang.String GXO_STREAMID_PROPERTY = 
    "GXO_STREAM_ID";

  /**
   * This constant defines the property name that is used to store the
   * client ID in messages sent, in case it is needed.
   */
  public static final java.lang.String BUS_CLIENTID_PROPERTY = 
    "GXO_BUS_CLIENTID";
}
