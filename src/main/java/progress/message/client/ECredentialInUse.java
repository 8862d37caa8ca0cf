package progress.message.client;

/**
 * Thrown when the credentials are in use by another connection.
 */
public class ECredentialInUse extends EGeneralException {
}
