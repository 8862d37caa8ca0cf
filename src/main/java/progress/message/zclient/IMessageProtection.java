package progress.message.zclient;

import progress.message.client.ESecurityGeneralException;

/**
 * IMessageProtection interface 
 *
 */

public interface IMessageProtection {

    /**
     * Init the cipher for either encryption or decryption, using specified key material  
     * 
     * @param cipherMode either ENCRYPT_MODE or DECRYPT_MODE
     * @param zeroBitBrokerPassword for broker password
     */
    public void init(int cipherMode, byte[] zeroBitBrokerPassword);

    /**
     * Encrypt the data passed in  
     * 
     * @param cipherBuf plaintext...updated in place with ciphertext 
     * @param tempMacBuf mac buffer for mac (temp and freq accessed)
     * @param bufferOff offset at which to read/write
     * @param inputDataLength total length of input data buffer
     */
    public int encrypt(byte[] cipherBuf, byte[] tempMacBuf, int bufferOff, int inputDataLength) throws ESecurityGeneralException;
    
    /**
     * Decrypt the data passed in  
     * 
     * @param cipherBuf ciphertext...updated in place with plaintext 
     * @param tempMacBuf mac buffer for mac (temp and freq accessed)
     * @param bufferOff offset at which to read/write
     * @param inputDataLength total length of input data buffer
     */
    public int decrypt(byte[] cipherBuf, byte[] tempMacBuf, int bufferOff, int inputDataLength) throws ESecurityGeneralException;

    /**
     * Encrypt the data passed in with session key
     * 
     * @param cipherBuf plaintext...updated in place with ciphertext 
     * @param inputDataLength total length of input data buffer
     * @param bufferOff offset at which to read/write
     */
    public int encryptWithSessionKey(byte[] cipherBuf, int inputDataLength, int bufferOff) throws ESecurityGeneralException;
    
    /**
     * Decrypt the data passed in with session key
     * 
     * @param cipherBuf ciphertext...updated in place with plaintext 
     * @param inputDataLength total length of input data buffer
     * @param bufferOff offset at which to read/write
     */
    public int decryptWithSessionKey(byte[] cipherBuf, int inputDataLength, int bufferOff) throws ESecurityGeneralException;
    
	/**
	 * Generate the session key for encryption
	 * @param secKey
	 *            security key
	 * @param secKeyLen
	 *            security key length
	 */
	public byte[] generateSessionKey(byte[] secKey, int secKeyLen);

	/**
	 * Generate the digest key from the given key material
	 * @param keyMaterial
	 *            key material
	 */
	public byte[] generateDigestKey(byte[] keyMaterial);

	/**
	 * Create the secret-key-length array
	 */
	public byte[] getZeroBitSecretKey();

	/**
	 * Fetch the secret key
	 */
	public int generateSecretKey(byte[] keyHash, int ohOff, int ohLen);

	/**
	 * Get outsize for encryption
	 * @param bodyLen
	 *            body length
	 */
	public int getOutputSize(int bodyLen);

	/**
	 * Returns the mac buffer
	 */
	public byte[] getTempMacBuffer();

    /**
     * Returns the digest
     * 
     * @param mgramAndBodyBuf
     *            mgram/body buffer
     * @param dataOff
     *            data offset
     * @param dataLen
     *            data length
     * @param tempMac
     *            mac buffer for mac return value
     * @param macOff
     *            mac buffer offset
     * @param macLen
     *            mac buffer length
     */
	public int digest(byte[] mgramAndBodyBuf, int dataOff, int dataLen, byte[] tempMac, int macOff, int macLen)
			throws ESecurityGeneralException;

	/**
	 * Returns the MAC
	 * 
     * @param mgramAndBody
     *            mgram/body buffer
     * @param dataOff
     *            data offset
     * @param dataLen
     *            data length
	 * @param secretKey
	 *            message digest key
	 * @param secretKeyOff
	 *            digest key offset
	 * @param secretKeyLen
	 *            digest key length
     * @param tempMac
     *            mac buffer for mac return value
     * @param macOff
     *            mac buffer offset
     * @param macLen
     *            mac buffer length
     */
	public int mac(byte[] mgramAndBody, int dataOff, int dataLen, byte[] secretKey, int secretKeyOff, int secretKeyLen, byte[] tempMac, int macOff, int macLen)
			throws ESecurityGeneralException;

	/**
	 * Verify the MAC
	 * @param mgramAndBody
	 *            mgram/body buffer
	 * @param offset
	 *            data offset
	 * @param datLen
	 *            total length of input data buffer(protectedOverhead+Body)
	 * @param zoBrokerPassword
	 *            zero bit broker password
	 * @param passwordOff
	 *            password offset
	 * @param passwordLen
	 *            password length
     * @param hashedBrokerPassword
     *            hashed broker password
	 * @param digOffset
	 *            digest offset
	 * @param digLen
	 *            digest length
	 */
	public boolean verifyMac(byte[] mgramAndBody, int offset, int datLen, byte[] zoBrokerPassword, int passwordOff, int passwordLen, byte[] hashedBrokerPassword, int digOffset,
			int digLen) throws ESecurityGeneralException;

	// Values for the cipher mode
	public int ENCRYPT_MODE = 1;
	/**
	 * These constants are the values allowed for the cipherMode argument of init.
	 */
	public int DECRYPT_MODE = 2;

	/**
	 * Returns the size of the digest appended to the mgram, which
	 * depends on the algorithm in use.
	 */
	public int getHashSize();

	/**
	 * Gets the SecretKeyLength
	 */
	public int getSecretKeyLength();

}
