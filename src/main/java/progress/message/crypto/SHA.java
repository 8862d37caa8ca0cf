package progress.message.crypto;

/**
 * SHA-1 message digest (20-byte hash).
 */
public final class SHA extends MessageDigest {

    /**
     * Every Java platform must provide SHA-1, so the EAssertFailure path is not expected.
     */
    public SHA() {
        super("SHA-1");
    }
}
