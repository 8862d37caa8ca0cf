package progress.message.client;

/**
 * Thrown when a subject or subject expression is malformed.
 */
public class EInvalidSubjectSyntax extends EGeneralException {
    /**
     * No error id is set, so getErrorId returns 0.
     */
    public EInvalidSubjectSyntax(String message) {
        super(message);
    }
}
