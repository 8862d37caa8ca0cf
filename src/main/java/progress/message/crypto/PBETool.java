package progress.message.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import java.util.Base64;

/**
 * Command-line tool and helpers for password-based DES encryption and
 * decryption of files and byte arrays.
 */
public class PBETool {
    
    /** Set the debug flag */
    private static boolean debug = false;
    
    /**
     * Values for -m, matched case-insensitively.
     */
    private static String ENCRYPT_MODE = "encrypt";
    private static String DECRYPT_MODE = "decrypt";
    
    // 1 = encrypt, 2 = decrypt
    private int	    mode = 1;
    
    private String  clearTextFile;
    private String  encryptedFile;
    private String  passPhrase;
    private boolean verbose = false;
    private boolean printPassword = false;
	

    /**
     * Creates a byte array that will be used internally
     * as a password seed in the {@link #encryptPassword(String)} method.
     * 
     */
    private static final byte[] PASSWORD_SEED = new byte[] {
    // placeholder seed value
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * Instance constructor
     */
    public PBETool() {
	
    }

    /**
     * Returns the number of bytes needed to pad the given length
     * to a multiple of the 8 byte DES block size.
     */
    private static int paddingFor(int got) {
		// 13 gives 3, 8 or 16 give 0, and 0 gives 0. The result is always 0 to 7.
		int pad = 0;
		int padIt = got % 8;
		if (padIt > 0) {
		    pad = 8 - padIt;
		}
		return pad;
    }
    
    private static void debugLog(String msg){
	if (debug){
	    System.err.println(msg);
	}
    }
    
	/**
	 * Decodes and decrypts a base64 stream and checks its embedded SHA digest.
	 */
	private static byte[] decryptStream(InputStream pbe, String passPhrase) throws IOException {
		// Reads the layout that encryptStream writes: base64 of [int size][size+pad cipher
		// bytes][20-byte SHA digest].
		DataInputStream dis=null;
		byte[] decryptedBuf=null;

	        Base64.Decoder base64 = Base64.getMimeDecoder();
	    
		byte[] clearBuf = null;
		byte[] digest = null;

		dis = new DataInputStream(base64.wrap(pbe));
		int size = dis.readInt();
	    
		// A negative length means the input is not in this layout.
		if (size < 0) {
			throw new IOException("Unable to decrypt data.  Verify that the data is encrypted.");
		}

		int pad = paddingFor(size);
		
		debugLog("Decrypting: Block size is: " + size + " pad is: " + pad);

		byte[] decBuf = new byte[size + pad];
		dis.read(decBuf);

		byte[] expectedDigest = new byte[20];
		dis.read(expectedDigest);
		dis.close();

		// getBytes() uses the platform default charset, so a non-ASCII pass phrase can derive a
		// different key under another default.
		byte[] key = deriveKey(passPhrase.getBytes());
		clearBuf = desTransform(2, key, decBuf);
		    
		// The digest covers the padded clear buffer, matching what encryptStream hashed, so the
		// pad bytes are part of the check.
		SHA sha = new SHA();
		sha.add(clearBuf);
		digest = sha.digest();

		if (digest.length == 20 && expectedDigest.length == 20) {

			// Any mismatched byte aborts with IOException, usually because the pass phrase was
			// wrong.
			for (int i=0; i<20; i++) {
				if (digest[i] != expectedDigest[i]) {
					debugLog("HASH:     "+digest);
					debugLog("EMBEDDED: "+expectedDigest);
					throw new IOException ("Error: SHA Message Digest Hash does not match original source.  Verify Password used.");
				}
				debugLog("Comparing hash["+i+"] = " + digest[i] + " embedded["+i+"] = " + expectedDigest[i]);
			}

			// Drops the pad so exactly size bytes are returned.
			decryptedBuf = new byte[size];

			System.arraycopy(clearBuf, 0, decryptedBuf, 0, size);
		    
			clearBuf = null;

			clearBuf = decryptedBuf;

			decryptedBuf = null;

			return clearBuf;

		} else {
			throw new IOException ("Error: SHA Message Digest Hash information not available.");
		}
    }
    
    /**
     * @param cipherMode - 1 to encrypt, 2 to decrypt
     */
    private static byte[] desTransform(int cipherMode,  byte[] key, byte[] clearBuf) {
		// Output length equals input length, so the input must already be a multiple of 8 bytes.
		// Callers pad with paddingFor first.
		byte[] encBuf = null;
		DES cipher = new DES();
	    cipher.init(cipherMode, key);
		encBuf = new byte[clearBuf.length];
		cipher.doFinal(clearBuf, 0, clearBuf.length,   encBuf, 0);

		return encBuf;
    }
    
    /**
     * Returns the SHA digest of the given bytes.
     */
    private static byte[] sha1Hash(byte[] clearBuf) throws Exception {
		return MessageDigest.hash(clearBuf, new SHA());
    }
    
    /**
     * Encrypts a stream and returns the base64 encoded length, cipher text and SHA digest.
     */
    private static byte[] encryptStream(InputStream clear, String passPhrase) throws IOException {
		ByteArrayOutputStream baos=null;
		DataOutputStream dos = null;

		int size = clear.available();
		int pad = paddingFor(size);
		
		debugLog("Encrypting: Block size is: " + size + " pad is: " + pad);

		// The pad bytes stay zero because the array is freshly allocated.
		byte[] clearBuf = new byte[size + pad];
		clear.read(clearBuf);
		clear.close();

		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		// Stores the unpadded length so decryptStream can strip the pad.
		dos.writeInt(size);
		debugLog("Encryption: writing block size: "+size);
	
		byte[] key = deriveKey(passPhrase.getBytes());
		byte[] encBuf = desTransform(1, key, clearBuf);
    
		dos.write(encBuf);

		MessageDigest sha = new SHA();
		sha.add(clearBuf);
		byte[] digest = sha.digest();

		dos.write(digest);
	
		// Example: 13 clear bytes become 4 + 16 + 20 = 40 raw bytes before base64.
		byte[] raw = baos.toByteArray();

		Base64.Encoder base64 = Base64.getMimeEncoder();

		byte[] wrapped = base64.encodeToString(raw).getBytes();
   
		return wrapped;
    }
    
    /**
     * Encrypts the pass phrase with a key derived from the password seed.
     */
    private static String encryptPassword(String pwd) throws IOException {
	// Same layout as encryptStream but with no trailing digest. The key comes from PASSWORD_SEED
	// instead of a pass phrase.
	ByteArrayOutputStream baos=null;
	DataOutputStream dos = null;
	
	int size = pwd.length();
	int pad = paddingFor(size);
	
	debugLog("Pwd Encrypting: Block size is: " + size + " pad is: " + pad);

	byte[] clearBuf = new byte[size + pad];
	System.arraycopy(pwd.getBytes(), 0, clearBuf, 0, size);

	baos = new ByteArrayOutputStream();
	dos = new DataOutputStream(baos);
	dos.writeInt(size);
	debugLog("Pwd Encryption: writing block size: "+size);

	byte[] key = deriveKey(PASSWORD_SEED);
	byte[] encBuf = desTransform(1, key, clearBuf);

	dos.write(encBuf);

	byte[] raw = baos.toByteArray();

	Base64.Encoder base64 = Base64.getMimeEncoder();

	return base64.encodeToString(raw);
    }
    
    /**
     * The main entry point of this class.
     *
     * @param args
     */
    public static void main(String[] args) {
    	PBETool cryptTool = new PBETool();
	cryptTool.parseArguments(args);
    	cryptTool.run();
    }
    
    /**
     * Derives an 8 byte DES key from the SHA digest of the given bytes.
     */
    private static byte[] deriveKey(byte[] pwd) throws IOException {
        // Uses bytes 6 to 13 of the 20-byte SHA digest as the 8-byte DES key.
        byte[] bytes = new byte[8];
        try {
	    byte[] sha = sha1Hash(pwd);
	    System.arraycopy(sha, 6, bytes, 0, 8);
	} catch (Exception e) {
	    throw new IOException("error: creating encryption key: "+e.toString());
	}
	
	return bytes;
    }
    
    /**
     * Prints the message and exits the process.
     * 
     * @param msg - The reason for the fail method call.
     */
    private static void fail(String msg) {
	
    	// Exits with status 1, so callers never continue past a fail() call.
    	System.err.println(msg);
    	if (debug) {
    		new Exception(msg).printStackTrace(System.err);
    	}
    	System.exit(1);
    }
    
    /**
     * Prints the usage text to standard error.
     */
    private static void printUsage() {
	    
        StringBuffer usageBuf = new StringBuffer();
	
	usageBuf.append("usage: java progress.message.crypto.PBETool (options) ...\n\n");
	usageBuf.append("options:\n");
	usageBuf.append("  -m <mode>              Indicate the mode to run the SecureINI tool.  Mode options are:\n");
	usageBuf.append("                         "+ENCRYPT_MODE+" (default) or "+DECRYPT_MODE+"\n");
	usageBuf.append("  -c <clear-text-file>   Specify the name of clear-text file.\n");
	usageBuf.append("  -e <encrypted-file>    Specify the name of encrypted file.\n");
    	usageBuf.append("  -p <pwd-phrase>        Specify the encryption key phrase.\n");
	usageBuf.append("  -h                     This help screen.\n");
	
	System.err.println(usageBuf);
	return;
    }

    /**
     * Opens the named pbe file and returns a byte[] containing the clear text.
     * 
     */
    public static byte[] readPBEStream(String pbeFile, String passPhrase)  throws IOException{
	
	InputStream pbe = null;
	byte[] clearBuf=null;
	
	debugLog("Opening input file: "+pbeFile);
	pbe = new FileInputStream(pbeFile);
	clearBuf =  decryptStream(pbe, passPhrase);
	pbe.close();
	return clearBuf;
    }
    
    /**
     * Accepts a pbe byte[] and returns a byte[] containing the clear text.
     * 
     */
    public static byte[] readPBEStream(byte[] encryptedData,  String passPhrase) throws IOException{
	
	InputStream pbe = null;
	byte[] clearBuf=null;
	
	debugLog("Opening byte array input stream");
	pbe = new ByteArrayInputStream(encryptedData);
	clearBuf =  decryptStream(pbe, passPhrase);
	pbe.close();
	
	return clearBuf;
    }
    
    /**
     * Opens the named clear text file and returns a byte[] containing the pbe text.
     * 
     */
    public static byte[] readStream(String clearTextFile,  String passPhrase) throws IOException{
	
		InputStream clear = null;
		byte[] encryptedBuf=null;
	
		debugLog("Encrypting input file: "+clearTextFile);
		clear = new FileInputStream(clearTextFile);
		
		encryptedBuf =  encryptStream(clear, passPhrase);
		
		clear.close();

		return encryptedBuf;
    }
    
    /**
     * Accepts a clearText byte[] and returns a byte[] containing the encrypted text.
     * 
     */
    public static byte[] readStream(byte[] clearData, String passPhrase) throws IOException{
	
		InputStream clear = null;
		byte[] encryptedBuf=null;
	
		debugLog("Encrypting clearData byte array ");
	
		clear = new ByteArrayInputStream(clearData);
		encryptedBuf =  encryptStream(clear, passPhrase);
		
		clear.close();

		return encryptedBuf;
    }
    
    /**
     * Encrypts or decrypts between the clear-text and encrypted files
     * according to the selected mode.
     */
    void run() {
	
	byte[] outputBuf=null;
	try {
	    // Mode 2 reads the encrypted file and writes the clear-text file. Any other mode does the
	    // reverse.
	    if (mode == 2) {
		outputBuf = readPBEStream(this.encryptedFile, passPhrase);
	    } else {
		outputBuf = readStream(this.clearTextFile, passPhrase);
		// With -x, the encrypted pass phrase is also printed to standard output, in encrypt mode
		// only.
		if (this.printPassword) {
		    System.out.println(encryptPassword(passPhrase));
		}
	    }
	} catch (IOException e) {
	    fail("Error: Unable to open file: "+(mode == 2 ? this.encryptedFile : this.clearTextFile)+": "+e.getMessage());
	}
	
	// fail() exits on any read error, so outputBuf is set whenever this block runs.
	try {
	    debugLog("Opening output file: "+(mode == 1 ? this.encryptedFile : this.clearTextFile ));
	    FileOutputStream out = new FileOutputStream((mode == 1 ? this.encryptedFile : this.clearTextFile));
	    out.write(outputBuf);
	    out.close();
	} catch (IOException e) {
	    fail("Error: Unable to open file: "+(mode == 1 ? this.encryptedFile : this.clearTextFile)+": "+e.getMessage());
	}
    }

    /**
     * Parse the command line arguments for the tool invocation.
     * 
     * @param args
     */
    private void parseArguments(String[] args) {
	
        for (int i = 0; i < args.length; i++) {
	    String flag = args[i];
	    
	    if (flag.equals("-m")) {
		// A value starting with "-" is taken as the next flag, so file names or pass phrases
		// beginning with "-" are rejected.
		if (i == args.length - 1 || args[i+1].startsWith("-")) {
		    fail("error: missing mode option");
		}

		i++;
		if (args[i].equalsIgnoreCase(ENCRYPT_MODE)) {
		    
		    this.mode = 1;
		    
		} else if (args[i].equalsIgnoreCase(DECRYPT_MODE)) {
		    
		    this.mode = 2;
		} else {
		    fail("error: invalid mode option specified: "+args[i]);
		}	
		debugLog("Mode is set to: "+this.mode);
		
	    } else if (flag.equals("-c")) {
		
		if (i == args.length - 1 || args[i+1].startsWith("-")) {
		    fail("error: missing clear-text file name");
		}

		i++;
		this.clearTextFile = args[i];
		debugLog("Input is set to: "+this.clearTextFile);
		
	    } else if (flag.equals("-e") ) {
		
		if (i == args.length - 1 || args[i+1].startsWith("-")) {
		    fail("error: missing encrypted file name");
		}

		i++;
		this.encryptedFile = args[i];
		debugLog("Output is set to: "+this.encryptedFile);
		
	    }  else if (flag.equals("-p") ) {
	
		if (i == args.length - 1 || args[i+1].startsWith("-")) {
		    fail("error: missing encryption key phrase");
		}

		i++;
		this.passPhrase = args[i];
		
	    } else if (flag.equals("-x") ) {
			
		// -x takes no value.
		this.printPassword = true;
			
	    }  else if (flag.equals("-h")) {
		
		printUsage();
		System.exit(1);
		
	    } else {
	
		System.err.println("error: unexpected argument: "+flag);
		printUsage();
		System.exit(1);
            }
	}
		    
        // Both file names are required in either mode because run() reads one and writes the
        // other. -p is not checked here.
        if (this.encryptedFile == null || this.clearTextFile == null) {
	    printUsage();
	    System.exit(1);
        }
    }
}
