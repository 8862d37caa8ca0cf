package progress.message.client;

/**
 * Thrown when a message failed its integrity check.
 */
public class EIntegrityCompromised extends ESecurityGeneralException {
}
