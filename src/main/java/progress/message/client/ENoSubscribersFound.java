package progress.message.client;

/**
 * Thrown when a request found nobody to answer it.
 */
public class ENoSubscribersFound extends EGeneralException {
}
