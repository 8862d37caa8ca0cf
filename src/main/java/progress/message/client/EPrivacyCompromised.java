package progress.message.client;

/**
 * Thrown when a message cannot be decrypted.
 */
public class EPrivacyCompromised extends ESecurityGeneralException {
    public EPrivacyCompromised() {
        super();
    }

    public EPrivacyCompromised(String message) {
        super(message);
    }

    public EPrivacyCompromised(int errorId, String message) {
        super(errorId, message);
    }
}
