package progress.message.client;

/**
 * Thrown when the broker failed to prove its identity.
 */
public class EInauthenticBroker extends EGeneralException {
}
