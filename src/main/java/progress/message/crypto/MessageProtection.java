/*
 * Protects messages with DES encryption, MD5 hashing and a two-pass keyed MD5 MAC built from
 * 48-byte pad blocks. Encryption and decryption run in place over a caller's buffer, either with a
 * one-shot key or with session ciphers that init must create first. One digest engine and one
 * 16-byte scratch buffer are shared by digest, mac and verifyMac, which synchronize on the
 * instance. Key helpers fill random secret keys, slice a digest key and build 0-, 40- or 56-bit
 * session keys.
 */
package progress.message.crypto;

import java.text.MessageFormat;

import progress.message.client.ESecurityGeneralException;
import progress.message.util.EAssertFailure;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ProgressSecureRandom;

public final class MessageProtection implements IMessageProtection {

	private static final boolean traceEnabled = false;

	private static final String DIGEST_ALGORITHM = "MD5";
	public static final int HASH_LENGTH = 16; // MD5

	private static final String CIPHER_ALGORITHM = "DES";
	public static final int SECRET_KEY_LENGTH = 8; // DES
	public static final int BLOCK_SIZE = 8; // DES

	/**
	 * Holds hash state across successive add calls until digest is called, so digest, mac and
	 * verifyMac are synchronized on the instance.
	 */
	private final MessageDigest hashDigest = new MD5();
	private final byte[] tempMacBuffer = new byte[HASH_LENGTH];
	private final byte[] secretKeyBuffer = new byte[SECRET_KEY_LENGTH];

	/**
	 * Both stay null until init is called with the matching mode; the session-key methods use
	 * them.
	 */
	private DES encryptCipher;
	private DES decryptCipher;

	private static final byte[] innerPad = new byte[48];
	private static final byte[] outerPad = new byte[48];

	private static final byte[] zeroBitSecretKey;

	static {
		// Fills the 48-byte inner pad with 0x36 and the outer pad with 0x5c, once per class load.
		for (int i = 0; i < 48; i++) {
			innerPad[i] = 0x36;
			outerPad[i] = 0x5c;
		}

		zeroBitSecretKey = new byte[SECRET_KEY_LENGTH];
	}

	/**
	 * Builds a fresh cipher on each call and transforms the range in place, with the same array
	 * and offset as source and target.
	 */
	public int decrypt(byte[] key, byte[] output, int offset, int inLength) throws ESecurityGeneralException {
		DES cipher = new DES();
	    cipher.init(DECRYPT_MODE, key);
	    cipher.doFinal(output, offset, inLength, output, offset);
		return inLength;
    }

    public int decryptWithSessionKey(byte[] input, int offset, int inLength) throws ESecurityGeneralException {
    	// Throws NullPointerException unless init(DECRYPT_MODE, ...) ran earlier on this instance.
    	decryptCipher.doFinal(input, offset, inLength, input, offset);
    	return inLength;
    }

	public synchronized int digest(
    	byte[] input, int inOffset, int inLength,
    	byte[] output, int outOffset, int outLength)
    	throws ESecurityGeneralException {

        hashDigest.add(input, inOffset, inLength);
        hashDigest.digest(output, outOffset, outLength);
        return HASH_LENGTH;
    }

    public int encrypt(byte[] key, byte[] output, int offset, int inLength) throws ESecurityGeneralException {
    	DES cipher = new DES();
        cipher.init(ENCRYPT_MODE, key);
        cipher.doFinal(output, offset, inLength, output, offset);
    	return inLength;
   }

    public int encryptWithSessionKey(byte[] output, int offset, int inLength) throws ESecurityGeneralException {
    	encryptCipher.doFinal(output, offset, inLength, output, offset);
    	return inLength;
    }

    public byte[] generateDigestKey(byte[] secretKey) {
    	byte[] digestKey = new byte[SECRET_KEY_LENGTH];
    	// Takes bytes 8 to 15 of the secret key, so a shorter array makes arraycopy throw
    	// IndexOutOfBoundsException.
    	System.arraycopy(secretKey, 8, digestKey, 0, SECRET_KEY_LENGTH);
    	return digestKey;
    }

	public int generateSecretKey(byte[] buffer, int offset, int length) {
		// The buffer from offset must hold all 8 key bytes.
		if (length < SECRET_KEY_LENGTH) {
			throw new EAssertFailure(prAccessor.getString("STR035"));
		}

        // Random bytes go into the instance buffer first; only the first 8 are then copied out.
        ProgressSecureRandom.theSecureRandom().nextBytes(secretKeyBuffer);
        
        System.arraycopy(secretKeyBuffer, 0, buffer, offset, SECRET_KEY_LENGTH);
        return SECRET_KEY_LENGTH;
    }
    
    public byte[] generateSessionKey(byte[] input, int strength) {

    	byte[] output = new byte[SECRET_KEY_LENGTH];

    	// 0 leaves the key zeroed; 40 and 56 copy the input key, 40 also masks the even bytes
    	switch (strength) {
    	case 40:
    		break;

    	case 56:
    		break;

    	case 0:
    		break;

    	default:
    		throw new EAssertFailure(prAccessor.getString("STR036"));
    	}

    	if (strength != 0) {
    		output = new byte[SECRET_KEY_LENGTH];
    		System.arraycopy(input, 0, output, 0, SECRET_KEY_LENGTH);

    		if (strength != 56) {
    			// For strength 40, an even-index byte 0xFF becomes 0x0E; odd indexes are kept.
    			for (int i = 0; i < SECRET_KEY_LENGTH; i+=2) {
    				output[i] &= 0x0e;
    			}
    		}
    	}

    	return output;
    }
    
    public int getHashSize() {
    	return HASH_LENGTH;
    }

    public int getOutputSize(int inputLength) {
    	// Rounds up to the DES block: 13 gives remainder 5, so 13 + 3 = 16; 16 stays 16.
    	int remainder = inputLength % BLOCK_SIZE;
    	if (remainder == 0) {
    		return inputLength;
    	} else {
    		return inputLength + (BLOCK_SIZE - remainder);
    	}
    }

    public int getSecretKeyLength() {
    	return SECRET_KEY_LENGTH;
    }

    public byte[] getTempMacBuffer() {
    	// Returns the shared array itself, so any mac or verifyMac call overwrites what a caller
    	// holds.
    	return tempMacBuffer;
    }

    public byte[] getZeroBitSecretKey() {
    	return zeroBitSecretKey;
    }

    public void init(int cipherMode, byte[] secretKey) {
        
        // 1 = encrypt, 2 = decrypt
        switch (cipherMode) {
        case ENCRYPT_MODE:
        	encryptCipher = new DES();
        	encryptCipher.init(ENCRYPT_MODE, secretKey);
        	break;
        case DECRYPT_MODE:
        	decryptCipher = new DES();
        	decryptCipher.init(DECRYPT_MODE, secretKey);
        	break;
        default:
        	throw new EAssertFailure(MessageFormat.format(prAccessor.getString("STR034"), new Object[] { Integer.toString(cipherMode)}));
        }
    }

    public synchronized int mac(
    	byte[] input1, int in1Offset, int in1Length,
    	byte[] input2, int in2Offset, int in2Length,
    	byte[] output, int outOffset, int outLength)
    	throws ESecurityGeneralException {

        // Inner pass hashes input1, the inner pad and input2; the outer pass hashes input1, the
        // outer pad and that 16-byte inner result.
        hashDigest.add(input1, in1Offset, in1Length);
        hashDigest.add(innerPad, 0, innerPad.length);
        hashDigest.add(input2, in2Offset, in2Length);
        hashDigest.digest(tempMacBuffer, 0, HASH_LENGTH);
        hashDigest.add(input1, in1Offset, in1Length);
        hashDigest.add(outerPad, 0, outerPad.length);
        hashDigest.add(tempMacBuffer, 0, HASH_LENGTH);
        hashDigest.digest(output, outOffset, outLength);
        return HASH_LENGTH;
	}

    public synchronized boolean verifyMac(
    	byte[] input1, int in1Offset, int in1Length,
    	byte[] input2, int in2Offset, int in2Length,
    	byte[]originalMac, int macOffset, int macLength)
    	throws ESecurityGeneralException {

    	mac(input1, in1Offset, in1Length,
    		input2, in2Offset, in2Length,
    		tempMacBuffer, 0, HASH_LENGTH);

    	// Compares 16 bytes from macOffset against the recomputed MAC and stops at the first
    	// mismatch.
    	for (int i = 0; i < HASH_LENGTH; ++i) {
    		if (originalMac[macOffset + i] != tempMacBuffer[i]) {
    			return false;
    		}
    	}

    	return true;
	}
}
