package progress.message.client;

/**
 * Thrown when the client failed to prove its identity.
 */
public class EInauthenticClient extends EGeneralException {
}
