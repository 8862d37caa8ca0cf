package progress.message.crypto;

import java.nio.charset.StandardCharsets;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

import progress.message.util.EAssertFailure;

/**
 * A message digest that bytes are added to; digest() returns the hash and resets, so the
 * object can hash the next message. The subclasses name the algorithm that
 * java.security.MessageDigest computes.
 */
public abstract class MessageDigest {

    private final java.security.MessageDigest md;

    protected MessageDigest(String algorithm) {
        try {
            md = java.security.MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new EAssertFailure(e.toString(), e);
        }
    }

    public void add(byte[] buf) {
        md.update(buf);
    }

    public void add(byte[] buf, int off, int len) {
        md.update(buf, off, len);
    }

    public byte[] digest() {
        return md.digest();
    }

    /**
     * Writes the hash to buf at off (len must hold it) and returns its length.
     */
    public int digest(byte[] buf, int off, int len) {
        try {
            // Resets the digest as digest() does; a len too small for hash_length() bytes throws,
            // and the error is turned into EAssertFailure.
            return md.digest(buf, off, len);
        } catch (DigestException e) {
            throw new EAssertFailure(e.toString(), e);
        }
    }

    /** Returns the length of the hash in bytes. */
    public int hash_length() {
        return md.getDigestLength();
    }

    /**
     * md must be fresh or just reset, since any bytes added earlier are hashed in too.
     */
    public static byte[] hash(byte[] data, MessageDigest md) {
        md.add(data);
        return md.digest();
    }

    /** Hashes the UTF-8 bytes of the string. */
    public static byte[] hash(String data, MessageDigest md) {
        // A fixed UTF-8 encoding keeps the hash the same whatever the platform's default charset.
        return hash(data.getBytes(StandardCharsets.UTF_8), md);
    }
}
