package progress.message.client;

/**
 * Thrown when the id of a message is asked before it is sent.
 */
public class EMessageNotSent extends EGeneralException {
}
