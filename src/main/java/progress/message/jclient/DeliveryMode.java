package progress.message.jclient;

/**
 * Additional delivery modes beyond the standard JMS ones.
 */

public final class DeliveryMode {
    /**
     * Placed 100 above the larger standard JMS mode, so it can never equal PERSISTENT or
     * NON_PERSISTENT.
     */
    static public final int NON_PERSISTENT_ASYNC = Math.max (javax.jms.DeliveryMode.PERSISTENT, javax.jms.DeliveryMode.NON_PERSISTENT) + 100;
    static public final int DISCARDABLE = NON_PERSISTENT_ASYNC + 1;
}
