package progress.message.client;

/**
 * Thrown when the user is already connected under this application id.
 */
public class EUserAlreadyConnected extends EGeneralException {
}
