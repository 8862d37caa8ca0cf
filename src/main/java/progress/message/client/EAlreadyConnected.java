package progress.message.client;

/**
 * Thrown when the connection is already connected.
 */
public class EAlreadyConnected extends EGeneralException {
}
