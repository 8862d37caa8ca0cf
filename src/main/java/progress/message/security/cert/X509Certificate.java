package progress.message.security.cert;

import java.security.Principal;

/**
 * The certificate of a socket's peer, as the client's sockets hand it on: a thin wrapper of the
 * JDK's X.509 certificate.
 */
public class X509Certificate {

  /**
   * Set once; a null certificate makes every getter throw NullPointerException.
   */
  private java.security.cert.X509Certificate cert;

  public X509Certificate(java.security.cert.X509Certificate cert) {
    this.cert = cert;
  }

  public Principal getSubjectDN() {
    return cert.getSubjectX500Principal();
  }

  /**
   * Returns the common name (CN) of the certificate's subject, or null if the subject has none
   * or cannot be read.
   */
  public String getSubjectCommonName() {
    try {
      // getName() gives the subject as a string, which X500Name parses to find the CN value.
      return new X500Name(cert.getSubjectX500Principal().getName()).getRDN(X500Name.CN);
    } catch (ECertificateException e) {
      return null;
    }
  }
}
