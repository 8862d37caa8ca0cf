package progress.message.client;

/**
 * Thrown when a message is sent without a subject.
 */
public class ESubjectNotSet extends EGeneralException {
}
