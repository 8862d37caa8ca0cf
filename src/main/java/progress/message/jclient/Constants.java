/*
 * Holds fixed int codes from 0 to 9 for undelivered-message reasons and string names for
 * undelivered-message properties, plus one package-private name kept out of the public set.
 */
package progress.message.jclient;

/**
 * Constants class.
 *
 */

public final class Constants {
    // Undelivered message reason codes

    public static final int UNDELIVERED_UNKNOWN_REASON = 0;
    /**
     * The codes climb by one from 0, so each value is distinct; a new code added after 9 would
     * take 10 to stay distinct.
     */
    public static final int UNDELIVERED_TTL_EXPIRED = 1;
    public static final int UNDELIVERED_ROUTING_NOT_ENABLED = 2;
    public static final int UNDELIVERED_ROUTING_INVALID_NODE = 3;
    public static final int UNDELIVERED_ROUTING_INVALID_DESTINATION = 4;
    public static final int UNDELIVERED_ROUTING_TIMEOUT = 5;
    public static final int UNDELIVERED_ROUTING_INDOUBT = 6;
    public static final int UNDELIVERED_ROUTING_CONNECTION_AUTHENTICATION_FAILURE = 7;
    public static final int UNDELIVERED_ROUTING_CONNECTION_AUTHORIZATION_FAILURE = 8;
    public static final int UNDELIVERED_MESSAGE_TOO_LARGE_FOR_QUEUE = 9;

    // Undelivered message properties

    public static final String PRESERVE_UNDELIVERED = "JMS_SonicMQ_preserveUndelivered";
    /**
     * These names share the same prefix as PRESERVE_UNDELIVERED, and each string differs from the
     * others.
     */
    public static final String NOTIFY_UNDELIVERED = "JMS_SonicMQ_notifyUndelivered";
    public static final String UNDELIVERED_REASON_CODE = "JMS_SonicMQ_undeliveredReasonCode";
    public static final String UNDELIVERED_TIMESTAMP = "JMS_SonicMQ_undeliveredTimestamp";

    // internal constants

    static final String DEAD_MESSAGE_NAME = "SonicMQ.deadMessage";
}
