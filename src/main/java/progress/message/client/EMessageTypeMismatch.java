package progress.message.client;

/**
 * Thrown when a reply is of another type than expected.
 */
public class EMessageTypeMismatch extends EGeneralException {
}
