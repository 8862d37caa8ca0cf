package progress.message.client;

/**
 * Thrown when the broker's security policy forbids the operation.
 */
public class ESecurityPolicyViolation extends EGeneralException {
}
