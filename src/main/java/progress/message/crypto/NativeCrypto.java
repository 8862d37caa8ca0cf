package progress.message.crypto;

/**
 * Native DES, RC4, MD5 and SHA-1 entry points. Callers check ok() before use and read getFailure()
 * for the reason when it is false.
 */
public final class NativeCrypto {

    // Native library name.
    private final static String LIBRARY_NAME = "ohcrypto";

    private final static int SUPPORTED_LEVEL = 3;

    private final static int SUCCESS_CODE = 0;

    // Failure message: will be null if all is ok. Accessible through
    // a call to 'getFailure'.
    private static String failureMessage = prAccessor.getString("STR037");

    /**
     * Encrypt with the DES algorithm using Cipher Block Chaining
     * 
     * @param	input		Input buffer to encrypt
     * @param	inOffset	Input buffer starting offset
     * @param	inLength	Input buffer length
     * @param	output		Output encryted buffer
     * @param	outOffset	Output buffer starting offset
     * @param	keySchedule	The key schedule
     * @param	iv			The Cipher Block Chain Initialization Vector
     * @param	encrypt		The desired mode. Non-zero value means encrypt. 
     *			Otherwise, decrypt.
     * 	    	  
     */
    public static native void des_cbc_encrypt(byte[] input, int inOffset, 
	int inLength, byte[] output, int outOffset, byte[] keySchedule, byte[] iv, 
	int encrypt);
    
    /**
     * Encrypt with the DES algorithm using electronic code book mode
     * 
     * @param	input		Input buffer to encrypt
     * @param	inOffset	Input buffer starting offset
     * @param	inLength	Input buffer length
     * @param	output		Output encryted buffer
     * @param	outOffset	Output buffer starting offset
     * @param	keySchedule	The key schedule
     * @param	encrypt		The desired mode. Non-zero value means encrypt. 
     *			Otherwise, decrypt.
     * 	    	  
     */
    public static native void des_ecb_encrypt(byte[] input, int inOffset, 
	int inLength, byte[] output, int outOffset, byte[] keySchedule,
	int encrypt);

    /** 
     * Returns the length in bytes of a key schedule.
     */
    public native static int des_getKeyScheduleSize();

    /**
     * Construct the DES key schedule from the provided key.
     * 
     * @param	key	The key
     * @param 	schedule	The computed key schedule
     * 	    	  
     */
    public static native void des_set_key(byte[] key, byte[] schedule);

    /**
     * If this class is not available for use by a caller, this method 
     * returns the required information on what precluded this. It will
     * return null if all is ok.
     */
    public static String getFailure() {
	// Null means the native routines are available. Any other value is the reason they cannot be
	// used.
	return failureMessage;
    }

    /**
     * @return Returns the major version number of the underlying 
     * 	    library.
     */
    public static native int major_version();

    public static native void md5_finish(byte[] context, byte[] bytes, 
	int outLength);

    /**
     * Size of the context array shared by md5_init, md5_update and md5_finish. Allocate the
     * context from this value, not from a fixed length.
     */
    public static native int md5_getContextSize();

    public static native void md5_init(byte[] context);

    /**
     * The argument order is length, then offset, which is the reverse of the DES and RC4 calls.
     * Swapping them reads the wrong range.
     */
    public static native void md5_update(byte[] context, byte[] bytes, 
	int length, int off);
    
    /**
     * @return Returns the minor version number of the underlying
     * 	    library.
     */
    public static native int minor_version();

    /** 
     * If security classes are inaccessible, this will return false and 
     * the 'getFailure' method may be called for details.
     */
    public static boolean ok() {
	// Only a null failure message counts as success.
	return failureMessage == null;
    }

    /**
     * Encrypts or decrypts.
     */
    public static native void rc4(byte[] input, int inOffset, int inLength, 
	byte[] output, int outOffset, byte[] state);

    /**
     * Size of the state array filled by rc4_set_key and used by rc4. The same rc4 call both
     * encrypts and decrypts.
     */
    public static native int rc4_getKeyScheduleSize();

    /**
     * Create a key schedule.
     */
    public static native void rc4_set_key(byte[] state, int keyLen, 
	byte[] key);

    public static native void sha1_finish(byte[] context, byte[] bytes, 
	int outLength);

    /**
     * Same sizing rule as md5_getContextSize, for the SHA-1 context.
     */
    public static native int sha1_getContextSize();

    public static native void sha1_init(byte[] context);

    /**
     * Same length-then-offset order as md5_update.
     */
    public static native void sha1_update(byte[] context, byte[] bytes, 
	int length, int off);

}
