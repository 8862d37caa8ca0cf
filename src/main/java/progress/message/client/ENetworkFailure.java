package progress.message.client;

/**
 * Thrown when the network connection to the broker failed.
 */
public class ENetworkFailure extends EGeneralException {
    /**
     * Also reached through ENotConnected's default constructor; the message stays null and the
     * error id stays 0.
     */
    public ENetworkFailure() {
        super();
    }

    public ENetworkFailure(int errorId, String message) {
        super(errorId, message);
    }
}
