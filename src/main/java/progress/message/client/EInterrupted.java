package progress.message.client;

/**
 * Thrown when a wait was interrupted.
 */
public class EInterrupted extends EGeneralException {
}
