package progress.message.client;

/**
 * Thrown when a message is sent without a subject.
 */
public class ESubjectNotSet extends EGeneralException {
    public ESubjectNotSet() {
        super();
    }

    public ESubjectNotSet(String message) {
        super(message);
    }

    public ESubjectNotSet(int errorId, String message) {
        super(errorId, message);
    }
}
