package progress.message.client;

/**
 * Thrown when the broker accepts no more connections.
 */
public class EConnectionLimitExceeded extends EGeneralException {
}
