package progress.message.security.cert;

/**
 * Thrown when a certificate or a distinguished name cannot be read.
 */
public class ECertificateException extends Exception {
  /**
   * Checked; getSubjectCommonName turns it into a null result.
   */
  public ECertificateException(String message) {
    super(message);
  }
}
