package progress.message.client;

/**
 * Thrown when a security check failed.
 */
public class ESecurityGeneralException extends EGeneralException {
}
