package progress.message.client;

/**
 * Thrown when a connection is made without a default message handler.
 */
public class EDefaultHandlerNotSet extends EGeneralException {
}
