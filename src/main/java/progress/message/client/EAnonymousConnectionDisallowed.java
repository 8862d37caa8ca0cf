package progress.message.client;

/**
 * Thrown when the broker refuses a connection without a user name.
 */
public class EAnonymousConnectionDisallowed extends EGeneralException {
}
