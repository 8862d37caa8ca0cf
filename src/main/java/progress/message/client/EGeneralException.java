package progress.message.client;

import java.io.IOException;

/**
 * Base of the client's checked exceptions: a message and a numeric error id.
 */
public class EGeneralException extends IOException {
    /**
     * Stays 0 unless the two-argument constructor sets it; the other constructors leave it at 0.
     */
    private int errorId;

    public EGeneralException() {
        super();
    }

    public EGeneralException(String message) {
        super(message);
    }

    public EGeneralException(int errorId, String message) {
        super(message);
        this.errorId = errorId;
    }

    public int getErrorId() {
        return errorId;
    }
}
