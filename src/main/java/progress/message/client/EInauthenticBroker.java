package progress.message.client;

/**
 * Thrown when the broker failed to prove its identity.
 */
public class EInauthenticBroker extends EGeneralException {
    public EInauthenticBroker() {
        super();
    }

    public EInauthenticBroker(String message) {
        super(message);
    }

    public EInauthenticBroker(int errorId, String message) {
        super(errorId, message);
    }
}
