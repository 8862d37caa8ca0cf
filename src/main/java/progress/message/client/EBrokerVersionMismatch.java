package progress.message.client;

/**
 * Thrown when the broker and the client speak different protocol versions.
 */
public class EBrokerVersionMismatch extends EGeneralException {
    /**
     * Both versions go only into the message text; they are not kept as fields.
     */
    public EBrokerVersionMismatch(int brokerVersion, int clientVersion) {
        super("Protocol version mismatch: broker " + brokerVersion + ", client " + clientVersion);
    }
}
