package progress.message.client;

/**
 * Thrown when the broker refuses the application id.
 */
public class EInvalidApplicationId extends EGeneralException {
}
