package progress.message.client;

/**
 * Thrown when the user's password has expired.
 */
public class EPasswordExpired extends EGeneralException {
}
