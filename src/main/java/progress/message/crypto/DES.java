package progress.message.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import progress.message.util.EAssertFailure;

/**
 * DES in ECB mode without padding: callers give whole 8-byte blocks. The first 8 key bytes
 * are the key. Once initialised it can transform any number of buffers, also in place.
 */
public final class DES {

    private Cipher cipher;

    /**
     * @param mode 1 to encrypt, 2 to decrypt (Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE)
     */
    public void init(int mode, byte[] key) {
        try {
            // With ECB and no padding, each 8-byte block is transformed on its own, and a length
            // that is not a multiple of 8 fails.
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
            // A key shorter than 8 bytes makes SecretKeySpec throw IllegalArgumentException.
            cipher.init(mode, new SecretKeySpec(key, 0, 8, "DES"));
        } catch (GeneralSecurityException e) {
            // Checked crypto errors become the unchecked EAssertFailure, so callers declare
            // nothing.
            throw new EAssertFailure(e.toString(), e);
        }
    }

    /**
     * Transforms len bytes of in from inOff into out at outOff; returns the bytes written.
     */
    public int doFinal(byte[] in, int inOff, int len, byte[] out, int outOff) {
        try {
            // Cipher.doFinal returns the cipher to its initialised state, so the next call reuses
            // the same key and mode.
            return cipher.doFinal(in, inOff, len, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new EAssertFailure(e.toString(), e);
        }
    }
}
