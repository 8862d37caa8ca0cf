package progress.message.client;

/**
 * Thrown when the origin of a message cannot be proven.
 */
public class ENonrepudiationFailed extends ESecurityGeneralException {
    public ENonrepudiationFailed() {
        super();
    }

    public ENonrepudiationFailed(String message) {
        super(message);
    }

    public ENonrepudiationFailed(int errorId, String message) {
        super(errorId, message);
    }
}
