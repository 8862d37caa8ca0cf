package progress.message.client;

/**
 * Thrown when the connection is closed or broken.
 */
public class EUnusableConnection extends EGeneralException {
}
