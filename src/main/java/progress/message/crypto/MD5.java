package progress.message.crypto;

/**
 * MD5 message digest (16-byte hash).
 */
public final class MD5 extends MessageDigest {

    /**
     * Every Java platform must provide MD5, so the EAssertFailure path is not expected.
     */
    public MD5() {
        super("MD5");
    }
}
