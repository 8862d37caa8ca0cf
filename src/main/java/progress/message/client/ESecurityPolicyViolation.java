package progress.message.client;

/**
 * Thrown when the broker's security policy forbids the operation.
 */
public class ESecurityPolicyViolation extends EGeneralException {
    public ESecurityPolicyViolation() {
        super();
    }

    public ESecurityPolicyViolation(String message) {
        super(message);
    }

    public ESecurityPolicyViolation(int errorId, String message) {
        super(errorId, message);
    }
}
