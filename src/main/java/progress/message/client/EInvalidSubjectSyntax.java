package progress.message.client;

/**
 * Thrown when a subject or subject expression is malformed.
 */
public class EInvalidSubjectSyntax extends EGeneralException {
    public EInvalidSubjectSyntax() {
        super();
    }

    public EInvalidSubjectSyntax(String message) {
        super(message);
    }

    public EInvalidSubjectSyntax(int errorId, String message) {
        super(errorId, message);
    }
}
