package progress.message.client;

/**
 * Thrown when a message cannot be decrypted.
 */
public class EPrivacyCompromised extends ESecurityGeneralException {
}
