package progress.message.client;

/**
 * Thrown when the connection is not connected.
 */
public class ENotConnected extends ENetworkFailure {
    public ENotConnected() {
        super();
    }

    public ENotConnected(String message) {
        super(message);
    }

    public ENotConnected(int errorId, String message) {
        super(errorId, message);
    }
}
