package progress.message.client;

/**
 * Thrown when the broker refuses the application id.
 */
public class EInvalidApplicationId extends EGeneralException {
    public EInvalidApplicationId() {
        super();
    }

    public EInvalidApplicationId(String message) {
        super(message);
    }

    public EInvalidApplicationId(int errorId, String message) {
        super(errorId, message);
    }
}
