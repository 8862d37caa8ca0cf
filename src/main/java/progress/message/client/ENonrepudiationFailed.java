package progress.message.client;

/**
 * Thrown when the origin of a message cannot be proven.
 */
public class ENonrepudiationFailed extends ESecurityGeneralException {
}
