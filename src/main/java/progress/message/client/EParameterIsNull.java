package progress.message.client;

/**
 * Thrown when a required parameter is null.
 */
public class EParameterIsNull extends EGeneralException {
    /**
     * Sets no error id; getErrorId returns 0.
     */
    public EParameterIsNull(String message) {
        super(message);
    }
}
