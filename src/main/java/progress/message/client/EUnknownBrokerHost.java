package progress.message.client;

/**
 * Thrown when the broker's host name cannot be resolved.
 */
public class EUnknownBrokerHost extends EGeneralException {
    /**
     * Sets no error id, so getErrorId returns 0.
     */
    public EUnknownBrokerHost(String message) {
        super(message);
    }
}
