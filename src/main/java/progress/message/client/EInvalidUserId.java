package progress.message.client;

/**
 * Thrown when the broker refuses the user id or its password.
 */
public class EInvalidUserId extends EGeneralException {
}
