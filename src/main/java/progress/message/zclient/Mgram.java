/*
 * Represents one wire message (an mgram) as a byte array plus parsed field offsets, builds the raw
 * byte forms of control messages, and converts between those forms and a field-by-field serial
 * form. The stream constructor reads the header, channel and length from an MgramBuffer, decrypts
 * and checks secure messages, then walks the fields in order (ID, destination, source, request or
 * reply, guaranteed, transaction, payload), recording each start offset in an m_*_loc field. The
 * byte[] constructor does the same walk over an existing array. The static build methods write
 * fixed layouts straight into new arrays. The copy methods clone the object, insert or remove a
 * field in m_data and shift every later offset, while serialize and unserialize must write and
 * read the same fields in the same order.
 */
package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.util.Date;

import progress.message.client.Credentials;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.ESecurityGeneralException;
import progress.message.resources.prMessageFormat;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.StringUtil;

/**
 * Extends DebugObject for debug and debugEnabled; being Cloneable lets clone and deepClone use
 * Object.clone, whose copy shares m_data until one side replaces it.
 */
public final class Mgram extends DebugObject implements Cloneable {

	/**
	 * Every builder stamps this value into byte 0, and the stream constructor rejects any
	 * non-VERSION mgram whose byte 0 differs from it.
	 */
	public static final byte CURR_VERSION = 24; // Highest version number

	public static final byte MIN_V2_VERSION = 16; // lowest v2 version number

	private static final boolean unusedFlagN = false;
	private static final boolean unusedFlagO = false;
	private static final boolean unusedFlagP = false;
	private static final boolean unusedFlagQ = false;

	// Type codes.

	public static final byte TXN_FILE_EOF_MARKER_TYPE = -2;

	/**
	 * Type codes are stored in byte 1; the stream constructor throws EMgramFormatError for codes
	 * its payload switch does not list, such as 8 to 11 or the marker -2.
	 */
	public static final byte ERROR_TYPE = -1;

	public static final byte PING_TYPE = 0;

	public static final byte CONNECT_TYPE = 1;

	public static final byte NORMAL_TYPE = 2;

	public static final byte ACK_TYPE = 3;

	public static final byte VERSION_TYPE = 4;

	public static final byte IB_CONVERT_TYPE = 5;

	public static final byte FLOW_CONTROL_TYPE = 6;

	public static final byte DISCONNECT_TYPE = 7;

	public static final byte QUEUE_NORMAL_TYPE = 12;

	public static final byte QUEUE_GET_TYPE = 13;

	public static final byte QUEUE_ACK_TYPE = 14;

	public static final byte QUEUE_FLOW_CONTROL_TYPE = 15;

	public static final byte GR_CONVERT_TYPE = 16;

	public static final byte GR_ROUTEINFO_TYPE = 17;

	public static final byte BLOCK_TYPE = 18;

	public static final byte RESUME_TYPE = 19;

	public static final byte NACK_TYPE = 20;

	// Address formats.

	public static final int AF_NONE = 0;

	/**
	 * Address format codes fill a nibble of byte 7: the low four bits give the destination format
	 * and the high four bits the source format.
	 */
	public static final int AF_STRING = 1;

	/**
	 * A fixed address is always four bytes long, as addressFieldLength returns.
	 */
	public static final int AF_FIXED = 2;

	/**
	 * A variable address starts with a two-byte count of four-byte entries, so its field spans 2 +
	 * 4 × count bytes.
	 */
	public static final int AF_VAR = 3;

	// RRS (Request Reply Send) field.

	public static final int RRS_SEND = 0;

	/**
	 * RRS values sit in the two low bits of byte 6; the value 1 is undefined and makes the stream
	 * constructor throw EMgramFormatError.
	 */
	public static final int RRS_REQUEST = 2;

	public static final int RRS_REPLY = 3;

	// RTE flag

	public static final int RTE_BROKER = 0;

	public static final int RTE_LOCAL = 1;

	public static final int RTE_COLLECTIVE = 2;

	/**
	 * RTE values are three bits built by getRTE from bits 0-1 of byte 5 and bit 7 of byte 6; 7
	 * means all three bits are set.
	 */
	public static final int RTE_GLOBAL = 7;

	/**
	 * Successor flag is bit 0x10 of byte 5, read by getSuccessor and changed by setSuccessor.
	 */
	public static final int SUCSR_BYTE = 5;

	public static final byte SUCSR_MASK = 0x10;

	// Field sizes.

	public static final int HEADER_LEN = 16;

	/**
	 * Count of leading header bytes (0 to 7) covered by the header MAC; the TTE bytes 8 to 15 fall
	 * outside it, so rewriting them on receipt leaves the MAC valid.
	 */
	public static final int PROTECTED_HEADER_LEN = 8;

	/**
	 * The channel is a big-endian int at bytes 16-19 right after the 16-byte header; an unsecured
	 * message length follows at 20 and the message at 24, which is why the builders use 24 as the
	 * payload start.
	 */
	public static final int CHANNEL_LOC = 16;

	public static final int CHANNEL_LEN = 4;

	public static final int SEC_ATTR_LEN = 1;

	public static final int MSG_LENGTH_LEN = 4;

	public static final int SEC_KEYLEN_LEN = 2;

	public static final int MAC_LENGTH_LEN = 2;

	/**
	 * Secure layout: attributes at byte 20, a two-byte message-key length at 21, the key from 23,
	 * then a two-byte digest length, the digest, a four-byte message length and the message.
	 */
	public static final int SEC_ATTR_OFF = 20;

	public static final int SEC_KEY_LEN_OFF = 21;

	public static final int SEC_KEY_OFF = 23;

	public static final int SECURITY_LEN = 1;

	/**
	 * Byte 6 is a flag byte: RRS in bits 0-1, guaranteed 0x04, TTE 0x08, secure 0x10, discardable
	 * 0x20, ID 0x40 and the top RTE bit 0x80.
	 */
	public static final int SECURITY_BYTE = 6;

	public static final int SECURITY_MASK = 0x10;

	public static final int VERS_BYTE = 0;

	public static final int TYPE_BYTE = 1;

	public static final int PRIO_BYTE = 2;

	public static final int TTE_VALUE_BYTE = 8;

	/**
	 * Byte 5 is also a flag byte: RTE bits 0x03, JMS persistent 0x04, transaction 0x08, successor
	 * 0x10 and transactional publish 0x20.
	 */
	public static final int RTE_BYTE1 = 5;

	public static final int RTE_MASK1 = 3;

	public static final int RTE_SHIFT1 = 1;

	public static final int RTE_BYTE2 = 6;

	public static final int RTE_MASK2 = 128;

	public static final int RTE_SHIFT2 = 7;

	public static final int ID_BYTE = 6;

	public static final byte ID_MASK = 0x40;

	public static final int ID_LEN = 16;

	public static final int AF_BYTE = 7;

	public static final int RRS_BYTE = 6;

	public static final byte RRS_MASK = 3;

	public static final int GUAR_BYTE = 6;

	public static final byte GUAR_MASK = 4;

	/**
	 * The guaranteed field is a six-byte big-endian tracking number, so only the low 48 bits of a
	 * tracking value are kept.
	 */
	public static final int GUAR_FIELD_LEN = 6;

	public static final int TXN_BYTE = 5;

	public static final byte TXN_MASK = 8;

	public static final int TXN_FIELD_LEN = 4;

	public static final int TTE_BYTE = 6;

	public static final byte TTE_MASK = 8;

	public static final int TTE_FIELD_LEN = 8;

	/**
	 * Ack payload pieces: a six-byte tracking number, an eight-byte client ID and a two-byte error
	 * code.
	 */
	public static final byte MSG_TRACKING_LEN = 6;

	public static final byte CLIENT_ID_LEN = 8;

	public static final int ERR_FIELD_LEN = 2;

	public static final int DISCARDABLE_BYTE = 6;

	public static final byte DISCARDABLE_MASK = 0x20;

	public static final int JMS_PERSIST_BYTE = 5;

	public static final byte JMS_PERSIST_MASK = (byte) 0x04;

	public static final int TXNPUBLISH_BYTE = 5;

	public static final byte TXNPUBLISH_MASK = (byte) 0x20;

	// Values for secHandshakeType field in a CONNECT_TYPE Mgram.

	public static final byte CLIENT_HELLO = 1;

	public static final byte BROKER_AUTH_CHALLENGE = 2;

	public static final byte CLIENT_AUTH_RESPONSE = 3;

	public static final byte BROKER_SUCCESS = 4;

	public static final byte BROKER_ERROR = 5;

	public static final byte BROKER_AUTH_CHALLENGE_40 = 6;

	public static final byte BROKER_AUTH_CHALLENGE_0 = 7;

	// Mgram priorities

	public static final short LOAD_BALANCING_MASK = 0x0001;

	// user priorities
	public static final byte USER_PRIORITIES = 10;

	/** The maximum priority mgrams sent on behalf of the user can have. */
	public static final byte MAX_USER_PRIORITY = 9;

	/**
	 * Priorities 0-9 are for users; 10 is HIGH, 11 is ACK and 12 is the maximum, shared by the
	 * flow control and ping builders.
	 */
	public static final byte MAX_PRIORITY = USER_PRIORITIES + 2; // internally
																	// used priority

	public static final byte NORMAL_PRIORITY = 0;

	public static final byte HIGH_PRIORITY = USER_PRIORITIES;

	public static final byte ACK_PRIORITY = HIGH_PRIORITY + 1;

	public static final byte FLOW_CONTROL_PRIORITY = MAX_PRIORITY;

	public static final byte PING_PRIORITY = MAX_PRIORITY;

	// Values for the payload flags byte (bit vector).

	// If this bit is set, the subject field is filled.  If the bit is cleared,
	// the subject field and its length are missing.
	public static final byte SUBJECT_MASK = 1;

	// If this bit is set, the body is present.  If the bit is cleared, the
	// body is missing.
	public static final byte BODY_MASK = 2;

	// If this bit is set, a sideband data structure follows the subject field
	// (and precedes the body).  If the bit is cleared, the sideband fields are
	// missing.
	public static final byte SIDEBAND_MASK = 4;

	/**
	 * Offset of the unsecured message length; together with its four bytes it ends at
	 * ackHeaderLength.
	 */
	private static final int msgLenOffset = 20;

	/**
	 * Bytes before any payload: 16 header, 4 channel and 4 length.
	 */
	private static final int ackHeaderLength = 24;

	/**
	 * In an ack without guaranteed or transaction fields the tracking number spans 24-29, the
	 * error code 30-31 and the client ID 32-39; a nack ends after the tracking number, so 30 is
	 * also its total length.
	 */
	private static final int nackErrOffset = 30;

	private static final int ackClientOffset = 32;

	private static final int ackTotalLength = 40;

	private static final int tteOffset = 8;

	/**
	 * Prebuilt 40-byte ack whose length field holds 16; every builder that uses it clones it first
	 * so the shared template stays unchanged.
	 */
	private static byte[] ackTemplate = new byte[ackTotalLength];

	private static byte[] nackTemplate;

	static {
		// Only version, type, priority and length are filled here; channel, tracking, error and
		// client ID are written per ack.
		ackTemplate[VERS_BYTE] = CURR_VERSION;
		ackTemplate[TYPE_BYTE] = ACK_TYPE;
		ackTemplate[PRIO_BYTE] = ACK_PRIORITY;
		ArrayUtil.writeInt(ackTemplate, msgLenOffset,
				ackTotalLength - ackHeaderLength);

		// A nack carries no error or client fields, so its array ends at 30 and its length field
		// holds 6.
		nackTemplate = new byte[nackErrOffset];
		nackTemplate[VERS_BYTE] = CURR_VERSION;
		nackTemplate[TYPE_BYTE] = NACK_TYPE;
		nackTemplate[PRIO_BYTE] = FLOW_CONTROL_PRIORITY;
		ArrayUtil.writeInt(nackTemplate, msgLenOffset, nackErrOffset
				- ackHeaderLength);
	}

	private static boolean debugBuildAck = false;

	// /////////////////////////////////////////////////////////////////

	public long m_senderID;

	public Object m_logEvt;

	public boolean m_fromDb; // not serialized

	public boolean m_isMGramSecure;

	public byte[] m_SubjKey;

	public int m_SubjKeyLoc;

	/**
	 * Length of the message key that starts at byte 23 of a secure mgram.
	 */
	public short m_SubjKeyLen;

	/**
	 * Length of the digest stored after the two-byte digest length field.
	 */
	public short m_DigestLen;

	/**
	 * Cached copy of the channel int at bytes 16-19; setChannel(int) keeps the two in step.
	 */
	private int channel;

	/**
	 * These two ids are not stored in m_data; they travel only through serialize, and only when
	 * the transactional publish bit is set.
	 */
	public int m_txnpublish_tid;

	public int m_txnpublish_tidseq;

	/**
	 * Plaintext length of everything after the message length field; for secure mgrams the stored
	 * bytes can be longer by m_MessageLenPad.
	 */
	public int m_MessageLen;

	/**
	 * Extra bytes the cipher adds, getOutputSize(m_MessageLen) - m_MessageLen, and zero for
	 * unsecured mgrams; length arithmetic subtracts it to find the plaintext end.
	 */
	public int m_MessageLenPad;
	
	/**
	 * Security attribute byte recorded for secure requests and replies.
	 */
	public byte m_RequestProtection;

	public byte m_data[]; // Mgram buffer - this is what is transferred

	public Mgram m_next;

	public Mgram m_nextInTxn; // pointer for keeping list of messages in a
								// single transaction

	public byte m_type; // set from MGram buffer

	public int m_daf; // the following address formats are set after this Mgram
						// has been read in

	public int m_saf;

	public int m_raf;

	public boolean m_isRequest;

	public boolean m_isReply;

	/**
	 * Decoded value of the six-byte guaranteed field; it stays 0 in a freshly parsed mgram without
	 * that field.
	 */
	public long m_guarTracking;

	public int m_prio; // set from MGram buffer

	/**
	 * Low nibble of the byte that precedes a request's reply address.
	 */
	public int m_replyPrio;

	public boolean m_jmsPersistent; // set from MGram buffer

	public int m_msg_len_loc; // the location of the message length
								// value in m_data

	public int m_ID_loc; // the following set when address fields have been read

	/**
	 * Every *_loc field is an offset into m_data, and 0 means the field is absent; no field can
	 * start at 0 because the header, channel and length come first.
	 */
	public int m_da_loc;

	public int m_sa_loc;

	public int m_rep_add_loc;

	/**
	 * Offset just past the reply address, where a reply string starts when one is present.
	 */
	public int m_rep_add_end;

	public int m_rep_string_loc;

	public int m_guar_loc;

	public int m_txn_loc;

	public int m_payload_loc;

	public int m_subject_loc;

	public int m_body_loc;

	public int m_ack_err_loc;

	private long tteMillis; // absolute expiration time in milliseconds

	/**
	 * Offset of the digest bytes in a secure mgram read from a stream.
	 */
	public int m_digest_loc;

	public int m_guar_insert_loc; // always points to next possible guar_loc

	public byte m_version;

	/**
	 * Parsed sideband structure; updateSidebandData writes its current toByteArray form back into
	 * m_data.
	 */
	private SidebandData sidebandData;

	/**
	 * The decoded subject string. It is null unless <code>getSubject</code> is
	 * called or the subject was decoded while reading.
	 */
	private String subject;
	
	/**
	 * Not part of m_data; it is carried only through serialize and setSequenceNumber.
	 */
	private long sequenceNumber;

	/**
	 * Set only by the stream constructor from bit 0x20 of byte 6; unserialize resets it to false.
	 */
	private boolean discardable = false;

	private static final int fixedLength = 145; // fixed size added to the data
												// length in length()

	// ////////////////////////////////////////////////////////////////

	public Mgram() {
		// Passes a debug name only when global debugging is on.
		super(DebugState.GLOBAL_DEBUG_ON ? "Mgram" : null);
		m_SubjKey = null;
	}

	/**
	 * Reads an mgram from the buffer without a reader to mark as inactive.
	 * 
	 * @param in
	 * @param context
	 * @param encryptUtils
	 * @throws IOException
	 * @throws EMgramFormatError
	 * @throws EIntegrityCompromised
	 */
	public Mgram(MgramBuffer in, ClientSecurityContext context,
			IMessageProtection encryptUtils) throws IOException,
			EMgramFormatError, EIntegrityCompromised {
		// Delegates with no reader, so the inactivity marking is skipped.
		this(in, context, encryptUtils, null);
	}

	/**
	 * Reads one mgram from in, parsing as it reads: in.dataLength counts the bytes in in.buffer
	 * and doubles as the offset of the next field, so offsets like m_msg_len_loc are taken from it
	 * before each read. Throws EMgramVersionMismatch, EMgramFormatError or EIntegrityCompromised
	 * when the version, RRS value, type or MAC check fails.
	 */
	public Mgram(MgramBuffer in, ClientSecurityContext context,
			IMessageProtection encryptUtils, IMgramReader reader)
			throws IOException, EMgramFormatError, EIntegrityCompromised {
		super(DebugState.GLOBAL_DEBUG_ON ? "Mgram" : null);
		// Starts the buffer empty so every offset recorded below counts from byte 0.
		in.dataLength = 0;
		m_SubjKey = null; // default to null

		m_MessageLenPad = 0;

		if (debugEnabled) {
			debug("reading header");
		}

		// read the version and type bytes first
		int headerLen = 2;

		// mark the reader inactive while blocked on the read
		if (reader != null) {
			// Marks the reader inactive with the current time only around this first read, where
			// the call waits for a new mgram; 0 clears the mark.
			reader.setInactive(new Date().getTime());
		}
		in.read(headerLen);
		if (reader != null) {
			reader.setInactive(0);
		}

		m_type = in.buffer[TYPE_BYTE]; // extract type from buffer
		m_version = in.buffer[VERS_BYTE];

		// check the version
		if ((m_type != VERSION_TYPE) && (m_version != CURR_VERSION)) {
			// A VERSION mgram is accepted with any version byte, so a peer on another version can
			// still be read; every other type must match CURR_VERSION exactly.
			throw new EMgramVersionMismatch(m_version);
		}

		// read in the rest of the header
		in.read(HEADER_LEN - headerLen);

		// extract the priority from the buffer
		m_prio = in.buffer[PRIO_BYTE];

		if (debugEnabled) {
			debug("type is: ");
			switch (m_type) {
			case ERROR_TYPE:
				debug("  ERROR");
				break;
			case PING_TYPE:
				debug("  PING");
				break;
			case CONNECT_TYPE:
				debug("  CONNECT");
				break;
			case NORMAL_TYPE:
				debug("  NORMAL");
				break;
			case ACK_TYPE:
				debug("  ACK");
				break;
			case VERSION_TYPE:
				debug("  VERSION");
				break;
			case IB_CONVERT_TYPE:
				debug("  IB_CONVERT");
				break;
			case FLOW_CONTROL_TYPE:
				debug("  FLOW_CONTROL_TYPE");
				break;
			case DISCONNECT_TYPE:
				debug("  DISCONNECT");
				break;
			case QUEUE_NORMAL_TYPE:
				debug("  QUEUE_NORMAL");
				break;
			case QUEUE_GET_TYPE:
				debug("  QUEUE_GET");
				break;
			case QUEUE_ACK_TYPE:
				debug("  QUEUE_ACK");
				break;
			case QUEUE_FLOW_CONTROL_TYPE:
				debug("  QUEUE_FLOW_CONTROL_TYPE");
				break;
			case GR_CONVERT_TYPE:
				debug("  GR_CONVERT_TYPE");
				break;
			case GR_ROUTEINFO_TYPE:
				debug("  GR_ROUTEINFO_TYPE");
				break;
			default:
				debug("  ????");
			}
		}

		// check the persistent bit for compatibility with JMS
		m_jmsPersistent = (in.buffer[JMS_PERSIST_BYTE] & JMS_PERSIST_MASK) > 0;

		discardable = (in.buffer[DISCARDABLE_BYTE] & DISCARDABLE_MASK) > 0;

		// now read in TTE value, if present.
		if (hasTTE(in.buffer)) {
			// The wire carries the time remaining in milliseconds; adding the current time makes
			// it absolute, and writing it back makes m_data hold the absolute time too. Example:
			// 5000 received at time T gives T + 5000. getCurrentTTL turns it back into a remaining
			// time.
			tteMillis = getTTE(in.buffer);
			tteMillis += System.currentTimeMillis();
			setTTE(in.buffer, tteMillis);
		} else {
			tteMillis = 0;
		}

		// read and set the channel number
		channel = in.readInt();
		// A VERSION mgram is only header and channel (see buildVersionMgram), so parsing ends here
		// with no length, addresses or payload, and m_data stays null because the copy at the end
		// is skipped.
		if (m_type == VERSION_TYPE) {
			// we've read everything in
			return;
		}

		if (debugEnabled) {
			debug("channel # is: " + channel);
		}

		// read in the message length
		int prevOffset = 0;
		// The secure bit is tested on the buffer; unsecured mgrams carry the length at byte 20
		// with the message right after it.
		if (!in.isSecure()) {
			// read in the message length and save the location of the message
			// length value in in.buffer
			m_msg_len_loc = in.dataLength;
			m_MessageLen = in.readInt();
			// prevOffset marks the start of the message, where the field walk below begins.
			prevOffset = in.dataLength;
			in.read(m_MessageLen);
		} else {
			// MUST HAVE A SECURITY CONTEXT TO DEAL WITH SECURE MGRAMS
			if (context == null) {
				// Secure mgrams need a context for the digest key, so a missing one is an
				// assertion failure.
				throw new EAssertFailure(prAccessor.getString("STR066")); //$NON-NLS-1$
			}
			// Pull in SecAttr, SecKeyLen, SecKey, then DigestLen, Digest,
			// then MessageLen, Message; then decrypt and check the digest.

			// read in the security attributes
			in.read(SEC_ATTR_LEN);

			// read in the Encrypted Message Key Length and value
			m_SubjKeyLen = in.readShort();
			// Reads the key length and then the key, which lands at SEC_KEY_OFF (23) because the
			// attribute byte and key length fill 20-22.
			in.read(m_SubjKeyLen);

			// read in the Digest length and Digest (but do not check it yet)
			m_DigestLen = in.readShort();
			// The digest is read but checked only after decryption, because the MAC covers
			// plaintext.
			m_digest_loc = in.dataLength;
			in.read(m_DigestLen);

			// read in the Encrypted Message Length
			m_msg_len_loc = in.dataLength;
			m_MessageLen = in.readInt();

			prevOffset = in.dataLength;

			// read in enough for encrypted message
			int numToRead = encryptUtils.getOutputSize(m_MessageLen);
			// message size may have grown during encryption

			m_MessageLenPad = numToRead - m_MessageLen;
			// Reads the padded ciphertext. Example: a 100-byte message with an output size of 112
			// gives a pad of 12, and 112 bytes are read.
			in.read(numToRead);

			// With a message key, the key is first decrypted in place with the session key, and
			// the message is decrypted with that key only when message-key encryption is flagged;
			// otherwise session-key encryption decrypts the message directly.
			if (SecurityLogic.isMKeyDigest(in.getSecurity())
					|| SecurityLogic.isMKeyMacHeader(in.getSecurity())) {
				// DECRYPT THE MESSAGE KEY WITH SESSION KEY
				encryptUtils.decryptWithSessionKey(in.buffer, SEC_KEY_OFF,
						m_SubjKeyLen);
				// DECRYPT THE MESSAGE USING MESSAGE KEY
				if (SecurityLogic.isMKeyEncryption(in.getSecurity())) {
					// Copies the now plain message key out, since decrypt takes the key as its own
					// array.
					byte[] msgKey = new byte[m_SubjKeyLen];
					System.arraycopy(in.buffer, SEC_KEY_OFF, msgKey, 0,
							m_SubjKeyLen);
					encryptUtils.decrypt(msgKey, in.buffer, prevOffset,
							numToRead);
				}

			} else if (SecurityLogic.isSKeyEncryption(in.getSecurity())) {
				// DECRYPT THE MESSAGE WITH THE SESSION KEY
				encryptUtils.decryptWithSessionKey(in.buffer, prevOffset,
						numToRead);
			}

			// VERIFY THE DIGEST
			if (SecurityLogic.isSKeyDigest(in.getSecurity())) {
				// GET THE DIGEST KEY FROM THE SECURITY CONTEXT
				byte[] digKey = context.getDigestKey();
				// CALCULATE THE DIGEST AND TEST
				if (!encryptUtils.verifyMac(digKey, 0, digKey.length,
						in.buffer, prevOffset, m_MessageLen, in.buffer,
						m_digest_loc, m_DigestLen)) {
					// The session-key digest covers m_MessageLen plaintext bytes from the message
					// start, not the pad.
					throw new EIntegrityCompromised();
				}

			} else if (SecurityLogic.isMKeyDigest(in.getSecurity())) {
				// CALCULATE THE DIGEST AND TEST
				if (!encryptUtils.verifyMac(in.buffer, SEC_KEY_OFF,
						m_SubjKeyLen, in.buffer, prevOffset, m_MessageLen,
						in.buffer, m_digest_loc, m_DigestLen)) {
					// The message-key digest is keyed with the decrypted message key at byte 23.
					throw new EIntegrityCompromised();
				}

			} else if (SecurityLogic.isMKeyMacHeader(in.getSecurity())) {
				// CALCULATE THE HEADER MAC AND TEST
				if (!encryptUtils.verifyMac(in.buffer, SEC_KEY_OFF,
						m_SubjKeyLen, in.buffer, 0, PROTECTED_HEADER_LEN,
						in.buffer, m_digest_loc, m_DigestLen)) {
					// The header MAC covers only bytes 0-7, keyed with the message key.
					throw new EIntegrityCompromised();
				}
			}
		}

		// if the id bit is set
		if ((in.buffer[ID_BYTE] & ID_MASK) != 0) {
			if (debugEnabled) {
				debug("reading id");
			}
			// The 16-byte ID, when flagged, comes first in the message.
			m_ID_loc = prevOffset; // set m_ID_loc to in.buffer offset
			prevOffset += ID_LEN; // increment to next field
		}

		if (debugEnabled) {
			debug("reading dest address");
		}

		// readAddress returns the length of the address field at prevOffset for the given format;
		// adding it moves to the next field.
		m_da_loc = prevOffset;
		m_daf = in.buffer[AF_BYTE] & 0xf;

		prevOffset += in.readAddress(prevOffset, m_daf);

		if (debugEnabled) {
			debug("reading source address");
		}

		m_sa_loc = prevOffset;

		// Source format is the high nibble of byte 7, destination the low nibble.
		m_saf = (in.buffer[AF_BYTE] & 0xf0) >>> 4;

		prevOffset += in.readAddress(prevOffset, m_saf);

		// m_isRequest or m_isReply
		switch (in.buffer[RRS_BYTE] & RRS_MASK & 0xff) {
		case RRS_SEND:
			// Neither m_isRequest nor m_isReply are set.
			break;
		case RRS_REPLY:
			if (debugEnabled) {
				debug("reading reply field");
			}

			if (in.isSecure()) {
				// A secure reply keeps its security attributes in m_RequestProtection.
				m_RequestProtection = in.getSecurity();
			}

			m_isReply = true;
			break;
		case RRS_REQUEST:
			if (debugEnabled) {
				debug("reading request field");
			}

			m_isRequest = true;
			// A request starts with one byte holding the reply priority in its low nibble and the
			// reply address format in its high nibble; the reply address follows that byte.
			m_replyPrio = in.buffer[prevOffset] & 0xf;
			prevOffset++; // only increment by one since field shares
			// byte
			m_rep_add_loc = prevOffset;
			prevOffset += in
					.readAddress(prevOffset,
							(m_raf = (in.buffer[m_rep_add_loc - 1] & 0xf0) >>> 4));
			m_rep_add_end = prevOffset;
			// Requests other than PING, DISCONNECT and VERSION also carry a length-prefixed reply
			// string after the reply address.
			if ((m_type != PING_TYPE) && (m_type != DISCONNECT_TYPE)
					&& (m_type != VERSION_TYPE))
			{
				m_rep_string_loc = prevOffset;
				prevOffset += in.readString(prevOffset);
			}

			if (in.isSecure()) {
				m_RequestProtection = in.getSecurity();
			}

			break;
		default:
			// RRS value 1 has no meaning, so it is reported as a format error with the value.
			throw new EMgramFormatError(prMessageFormat.format(prAccessor
					.getString("STR067"), new Object[] { Integer //$NON-NLS-1$
					.toString(in.buffer[RRS_BYTE] & RRS_MASK & 0xff) }));
		}

		// Recorded whether or not the guaranteed field exists, so guaranteedCopy can insert one at
		// this point.
		m_guar_insert_loc = prevOffset;
		if ((in.buffer[GUAR_BYTE] & GUAR_MASK) != 0) { // if guar bit is set
			if (debugEnabled) {
				debug("guaranteed field present");
			}

			m_guar_loc = prevOffset;
			prevOffset += GUAR_FIELD_LEN;
		}

		// The transaction field, when present, follows the guaranteed field.
		if ((in.buffer[TXN_BYTE] & TXN_MASK) != 0) {
			if (debugEnabled) {
				debug("transaction field present");
			}

			m_txn_loc = prevOffset;
			prevOffset += TXN_FIELD_LEN;
		}

		// Works as a presence test because a present field starts at 24 or later. Decodes six
		// big-endian bytes; for example 00 00 00 00 01 02 gives 258.
		if (m_guar_loc != 0) {
			int tmploc = m_guar_loc;
			m_guarTracking = (in.buffer[tmploc++] & 0xffL) << 40;
			m_guarTracking |= (in.buffer[tmploc++] & 0xffL) << 32;
			m_guarTracking |= (in.buffer[tmploc++] & 0xffL) << 24;
			m_guarTracking |= (in.buffer[tmploc++] & 0xffL) << 16;
			m_guarTracking |= (in.buffer[tmploc++] & 0xffL) << 8;
			m_guarTracking |= in.buffer[tmploc] & 0xffL;
		}

		if (debugEnabled) {
			debug("parsing payload");
		}
		// now load the type specific payload fields
		m_payload_loc = prevOffset;
		// Only the subject-based types have their payload parsed; the others leave m_payload_loc
		// pointing at their type-specific bytes, which getters such as getErrCode read later.
		switch (m_type) {
		case ERROR_TYPE:
		case PING_TYPE:
			break;
		case NORMAL_TYPE:
		case QUEUE_NORMAL_TYPE:
		case QUEUE_GET_TYPE:
			// The first payload byte is a flag set of SUBJECT_MASK, SIDEBAND_MASK and BODY_MASK;
			// the parts appear in subject, sideband, body order.
			int flags = in.buffer[prevOffset++];
			// If the bit is 1, a subject is present
			if ((flags & SUBJECT_MASK) != 0) {
				m_subject_loc = prevOffset;
				prevOffset += in.readString(prevOffset);
				// Decodes the subject now, so getSubject returns the cached string.
				subject = StringUtil.UTFToString(in.buffer, m_subject_loc);
			}
			// If the bit is 1, a sideband data structure is present
			if ((flags & SIDEBAND_MASK) != 0) {
				sidebandData = new SidebandData();
				// deserialize returns the bytes it consumed, moving prevOffset to where a body
				// would start.
				prevOffset += sidebandData.deserialize(in.buffer, prevOffset);
			}
			// If the bit is 1, a message body is present
			if ((flags & BODY_MASK) != 0) {
				// The body runs from here to the end of the data, less any cipher pad.
				m_body_loc = prevOffset;
			}
			break;
		case VERSION_TYPE: { // a version mgram here must be a request or reply
			if (m_isRequest || m_isReply) {
				break;
			}
			throw new EMgramFormatError(prAccessor.getString("STR070"));
		}
		case BLOCK_TYPE:
		case RESUME_TYPE: {
			break;
		}
		case CONNECT_TYPE:
			break;
		case ACK_TYPE:
		case QUEUE_FLOW_CONTROL_TYPE:
		case IB_CONVERT_TYPE:
		case FLOW_CONTROL_TYPE:
		case GR_CONVERT_TYPE:
		case GR_ROUTEINFO_TYPE:
		case DISCONNECT_TYPE:
		case QUEUE_ACK_TYPE:
		case NACK_TYPE:
			break;
		default:
			// Unknown type codes, including the marker -2, are format errors.
			throw new EMgramFormatError(prMessageFormat.format(prAccessor
					.getString("STR071"), new Object[] { Byte //$NON-NLS-1$
					.toString(m_type) }));
		}

		// Copies only the filled part of in.buffer so m_data does not share it, then empties the
		// buffer for the next read; the offsets recorded above stay valid because both start at 0.
		m_data = new byte[in.dataLength];
		System.arraycopy(in.buffer, 0, m_data, 0, in.dataLength);
		in.dataLength = 0; // the buffer is no longer needed
		prevOffset = 0;
	}

	/**
	 * Parses the header fields of an mgram held in the given byte array.
	 * 
	 * @param inMsg
	 */
	public Mgram(byte[] inMsg) {
		// Wraps inMsg as m_data without copying and walks the same fields as the stream
		// constructor, but does no decryption or MAC checks and ignores an undefined RRS value;
		// field lengths come from addressFieldLength and stringFieldLength.
		super(DebugState.GLOBAL_DEBUG_ON ? "Mgram" : null);
		m_data = inMsg;

		m_type = inMsg[TYPE_BYTE];
		m_prio = inMsg[PRIO_BYTE];

		m_jmsPersistent = (inMsg[JMS_PERSIST_BYTE] & JMS_PERSIST_MASK) > 0;

		channel = getChannel(inMsg);

		// Example: a 16-byte key and 20-byte digest put the digest length at 39 and the message
		// length at 23 + 16 + 2 + 20 = 61, so the fields start at 65.
		if (isSecure()) {
			// security attributes are at byte 20, followed by the key length
			m_SubjKeyLen = ArrayUtil.readShort(inMsg, SEC_KEY_LEN_OFF);
			m_DigestLen = ArrayUtil.readShort(inMsg, SEC_KEY_OFF + m_SubjKeyLen);
			m_MessageLen = ArrayUtil.readInt(inMsg, SEC_KEY_OFF + m_SubjKeyLen
					+ SEC_KEYLEN_LEN + m_DigestLen);

			m_msg_len_loc = SEC_KEY_OFF + m_SubjKeyLen + SEC_KEYLEN_LEN
					+ m_DigestLen;

		} else {
			m_MessageLen = ArrayUtil.readInt(inMsg, msgLenOffset);

			m_msg_len_loc = msgLenOffset;
		}

		int prevOffset = m_msg_len_loc + MSG_LENGTH_LEN;

		if ((inMsg[ID_BYTE] & ID_MASK) != 0) {
			m_ID_loc = prevOffset;
			prevOffset += ID_LEN;
		}

		m_da_loc = prevOffset;
		m_daf = inMsg[AF_BYTE] & 0xf;
		prevOffset += addressFieldLength(inMsg, prevOffset, m_daf);

		m_sa_loc = prevOffset;
		m_saf = (inMsg[AF_BYTE] & 0xf0) >>> 4;
		prevOffset += addressFieldLength(inMsg, prevOffset, m_saf);

		switch (inMsg[RRS_BYTE] & RRS_MASK & 0xff) {
		case RRS_SEND:
			// Neither m_isRequest nor m_isReply are set.
			break;
		case RRS_REPLY:
			if (isSecure()) {
				m_RequestProtection = inMsg[SEC_ATTR_OFF];
			}
			m_isReply = true;
			break;
		case RRS_REQUEST:
			m_isRequest = true;
			m_replyPrio = inMsg[prevOffset] & 0xf;
			prevOffset++;
			m_rep_add_loc = prevOffset;
			prevOffset += addressFieldLength(inMsg, prevOffset,
					m_raf = (inMsg[m_rep_add_loc - 1] & 0xf0) >>> 4);
			m_rep_add_end = prevOffset;
			if ((m_type != PING_TYPE) && (m_type != DISCONNECT_TYPE)
					&& (m_type != VERSION_TYPE))
			{
				m_rep_string_loc = prevOffset;
				prevOffset += stringFieldLength(inMsg, prevOffset);
			}
			if (isSecure()) {
				// ReplyProtection is in byte 20
				m_RequestProtection = inMsg[SEC_ATTR_OFF];
			}
			break;
		// Unlike the stream constructor, an undefined RRS value is ignored here.
		default:
			break;
		}

		m_guar_insert_loc = prevOffset;
		if ((inMsg[GUAR_BYTE] & GUAR_MASK) != 0) {
			m_guar_loc = prevOffset;
			prevOffset += GUAR_FIELD_LEN;
			int tmploc = m_guar_loc;
			m_guarTracking = (inMsg[tmploc++] & 0xffL) << 40;
			m_guarTracking |= (inMsg[tmploc++] & 0xffL) << 32;
			m_guarTracking |= (inMsg[tmploc++] & 0xffL) << 24;
			m_guarTracking |= (inMsg[tmploc++] & 0xffL) << 16;
			m_guarTracking |= (inMsg[tmploc++] & 0xffL) << 8;
			m_guarTracking |= inMsg[tmploc] & 0xffL;

		}

		if ((inMsg[TXN_BYTE] & TXN_MASK) != 0) {
			m_txn_loc = prevOffset;
			prevOffset += TXN_FIELD_LEN;
		}

		// The subject is located but not decoded; getSubject decodes it on first use.
		m_payload_loc = prevOffset;
		switch (m_type) {
		case QUEUE_NORMAL_TYPE:
		case QUEUE_GET_TYPE:
		case NORMAL_TYPE:
			int flags = inMsg[prevOffset++];
			// If the bit is 1, a subject is present
			if ((flags & SUBJECT_MASK) != 0) {
				m_subject_loc = prevOffset;
				prevOffset += stringFieldLength(inMsg, prevOffset);
			}
			// If the bit is 1, a sideband data structure is present
			if ((flags & SIDEBAND_MASK) != 0) {
				sidebandData = new SidebandData();
				prevOffset += sidebandData.deserialize(inMsg, prevOffset);
			}
			// If the bit is 1, a message body is present
			if ((flags & BODY_MASK) != 0) {
				m_body_loc = prevOffset;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the security attribute byte at offset 20, which has meaning only for secure mgrams.
	 */
	public byte SecurityAttrs() {
		return m_data[SEC_ATTR_OFF];
	}

	/**
	 * Builds a 40-byte ack from the template: tracking at 24, error at 30 and client ID at 32, on
	 * newChannel, with no guaranteed or transaction field.
	 */
	public static byte[] _buildAck(long tracking, long clientID, short err,
			int newChannel) {

		if (debugBuildAck) {
			class_debug("Mgram",
					"buildAck(long tracking, long clientID, short err, int channel): tracking = "
							+ tracking + " clientID = " + clientID + " err = "
							+ err + " channel = " + newChannel);
		}

		byte[] ack = ackTemplate.clone();
		setChannel(ack, newChannel);
		ArrayUtil.write6ByteLong(ack, ackHeaderLength, tracking);
		ArrayUtil.writeShort(ack, nackErrOffset, err);
		ArrayUtil.writeLong(ack, ackClientOffset, clientID);
		return ack;
	}

	public static byte[] _buildAck(long tracking, long clientID, short err,
			boolean guaranteed, long ackTracking, boolean txn, int tid, int chan) {

		if (debugBuildAck) {
			class_debug(
					"Mgram",
					"buildAck(long msgTracking, long clientID, short err, boolean guaranteed, long ackTracking,boolean txn, int tid, int channel): msgTracking = "
							+ tracking + " clientID = " + clientID + " err = "
							+ err + " guaranteed = " + guaranteed + " ackTracking = "
							+ ackTracking + " txn = " + txn + " tid = " + tid
							+ " channel = " + chan);
		}

		// Adds six bytes for the ack's own guaranteed field and four for a transaction id; with
		// both set the array is 50 bytes and the length field holds 26.
		int length = ackTotalLength + (guaranteed ? 6 : 0) + (txn ? 4 : 0);

		byte[] ack = new byte[length];
		ack[VERS_BYTE] = CURR_VERSION;
		ack[TYPE_BYTE] = ACK_TYPE;
		ack[PRIO_BYTE] = ACK_PRIORITY;
		setChannel(ack, chan);

		ArrayUtil.writeInt(ack, msgLenOffset, length - ackHeaderLength);

		// Fields go in the order the readers expect, guaranteed then transaction then payload, so
		// getAckMsgTracking finds the tracking number at m_payload_loc.
		int pos = ackHeaderLength;

		if (guaranteed) {
			ack[GUAR_BYTE] |= GUAR_MASK;
			ArrayUtil.write6ByteLong(ack, pos, ackTracking);
			pos += 6;
		}

		if (txn) {
			ack[TXN_BYTE] |= TXN_MASK;
			ArrayUtil.writeInt(ack, pos, tid);
			pos += 4;
		}

		ArrayUtil.write6ByteLong(ack, pos, tracking);
		ArrayUtil.writeShort(ack, pos + 6, err);
		ArrayUtil.writeLong(ack, pos + 8, clientID);
		return ack;
	}

	/**
	 * Acks this mgram by copying its six guaranteed tracking bytes from m_guar_loc, so it relies
	 * on the guaranteed field being present.
	 */
	public byte[] _buildAck(long clientID, short err, int newChannel) {

		if (debugEnabled) {
			debug("_buildAck(long clientID, short err, int channel): tracking = "
					+ ArrayUtil.read6ByteLong(m_data, m_guar_loc)
					+ " clientID = "
					+ clientID
					+ " err = "
					+ err
					+ " channel = " + newChannel);
		}

		byte[] toReturn = ackTemplate.clone();
		setChannel(toReturn, newChannel);
		System.arraycopy(m_data, m_guar_loc, toReturn, ackHeaderLength,
				MSG_TRACKING_LEN);
		ArrayUtil.writeShort(toReturn, nackErrOffset, err);
		ArrayUtil.writeLong(toReturn, ackClientOffset, clientID);
		return toReturn;
	}

	/**
	 * Returns the byte length of an address field in format dataAF. For AF_VAR the two bytes are a
	 * count of four-byte entries, and shifting by 10 and 2 multiplies that count by 4; bytes 00 03
	 * give 12 + 2 = 14. Unknown formats give 0.
	 */
	private static int addressFieldLength(byte[] inMsg, int prevOffset,
			int dataAF) {
		switch (dataAF) {
		case AF_NONE:
			return 0;
		case AF_STRING:
			return stringFieldLength(inMsg, prevOffset);
		case AF_FIXED:
			return 4;
		case AF_VAR:
			int destLen = ((inMsg[prevOffset++] & 0xff) << 10);
			destLen |= ((inMsg[prevOffset] & 0xff) << 2);
			destLen += 2;
			return destLen;
		default:
			return 0;
		}
	}

	/**
	 * Uses -1 as the client ID.
	 */
	public static byte[] buildAck(long tracking, short err, int newChannel) {

		return _buildAck(tracking, -1L, err, newChannel);
	}

	public static byte[] buildAck(long tracking, short err, boolean guaranteed,
			long ackTracking, boolean txn, int tid, int chan) {

		return _buildAck(tracking, -1L, err, guaranteed, ackTracking, txn, tid, chan);
	}

	/**
	 * Acks this mgram's own tracking number with client ID -1.
	 */
	public byte[] buildAck(short err, int newChannel) {
		return _buildAck(-1L, err, newChannel);
	}

	/**
	 * Layout: the 24 leading bytes, a routing byte at 24 (1 when blocked), then destLen bytes from
	 * destBytes, read back by getFlowRoutingBit and getFlowDestination. Example: destLen 10 gives
	 * 35 bytes and a length of 11.
	 */
	public static byte[] buildBlockMgram(int flowChan, byte[] destBytes,
			int destLen, boolean blocked) {
		int messageLength = 1 + destLen;
		// header, channel and message length take 24 bytes
		int arrayLength = messageLength + 24;
		byte[] bytes = new byte[arrayLength];
		bytes[VERS_BYTE] = CURR_VERSION;
		bytes[TYPE_BYTE] = BLOCK_TYPE;
		bytes[PRIO_BYTE] = FLOW_CONTROL_PRIORITY;
		bytes[GUAR_BYTE] = 0;
		Mgram.setChannel(bytes, flowChan);
		ArrayUtil.writeInt(bytes, Mgram.msgLenOffset, messageLength);
		bytes[24] = blocked ? (byte) 1 : (byte) 0;
		System.arraycopy(destBytes, 0, bytes, 24 + 1, destLen);
		return bytes;
	}

	/**
	 * This method uses the byte data provided, rather than building the
	 * request.
	 * 
	 * @param authentication
	 * @param newChannel
	 * @return MGram with authentication inside
	 */
	public static byte[] buildConnectMgram(byte[] authentication,
			int newChannel) {
		// Places the given bytes as the whole payload; the priority byte stays 0, which is
		// NORMAL_PRIORITY.
		int authLength = authentication.length;
		int messageLength = authLength;
		int arrayLength = messageLength + 24;
		byte[] connectMgram = new byte[arrayLength];
		connectMgram[VERS_BYTE] = CURR_VERSION;
		connectMgram[TYPE_BYTE] = CONNECT_TYPE;
		connectMgram[GUAR_BYTE] = 0;
		setChannel(connectMgram, newChannel);
		int destStart = 24;
		int destLength = authLength;
		ArrayUtil.writeInt(connectMgram, msgLenOffset, authLength);
		System.arraycopy(authentication, 0, connectMgram, destStart,
				destLength);
		return connectMgram;
	}

	/**
	 * Java-serializes a ConnectRequest, or a CredentialsConnectRequest carrying the password when
	 * who is a Credentials, and wraps it as a CONNECT request with a zero byte at 24 before the
	 * object bytes; getConnectRequest skips that byte when reading.
	 */
	public static byte[] buildConnectRequest(Principal who,
			String authDetails, int channel) throws IOException {
		// build the details
		String userid = who.getName();
		ConnectRequest request = null;
		if (who instanceof Credentials) {
			String password = ((Credentials) who).getPassword();
			request = new CredentialsConnectRequest(userid, authDetails,
					password);
		} else {
			request = new ConnectRequest(userid, authDetails);
		}

		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(byteOut);
		oos.writeObject(request);
		oos.flush();

		byte[] reqBytes = byteOut.toByteArray();
		int bodyLength = reqBytes.length + 1;
		byte[] mgram = new byte[24 + bodyLength];
		mgram[VERS_BYTE] = CURR_VERSION;
		mgram[TYPE_BYTE] = Mgram.CONNECT_TYPE;
		mgram[RRS_BYTE] = Mgram.RRS_REQUEST;
		setChannel(mgram, channel);
		ArrayUtil.writeInt(mgram, msgLenOffset, bodyLength);
		mgram[24] = 0; // subflags
		System.arraycopy(reqBytes, 0, mgram, 24 + 1, reqBytes.length);
		return mgram;
	}

	/**
	 * The one-byte payload holds 1 when secure.
	 */
	public static byte[] buildDisconnectReply(int channelToClose,
			boolean secure) {
		byte[] toReturn;
		int dataLength = 1;

		toReturn = new byte[dataLength + 24];
		toReturn[VERS_BYTE] = CURR_VERSION;
		toReturn[TYPE_BYTE] = DISCONNECT_TYPE;
		toReturn[PRIO_BYTE] = ACK_PRIORITY;
		toReturn[RRS_BYTE] = RRS_REPLY;
		setChannel(toReturn, channelToClose);
		// no guar bit set
		ArrayUtil.writeInt(toReturn, msgLenOffset, dataLength);
		toReturn[24] = (byte) (secure ? 1 : 0);
		return toReturn;
	}

	/**
	 * Byte 24 is zero and the constructors parse it as the request's reply-priority and
	 * reply-format byte (AF_NONE, with no reply string for DISCONNECT), so the secure flag at 25
	 * becomes the payload.
	 */
	public static byte[] buildDisconnectRequest(int channelToClose,
			boolean secure) {
		byte[] toReturn;
		int dataLength = 2;
		toReturn = new byte[dataLength + 24];
		toReturn[VERS_BYTE] = CURR_VERSION;
		toReturn[TYPE_BYTE] = DISCONNECT_TYPE;
		toReturn[PRIO_BYTE] = NORMAL_PRIORITY;
		toReturn[RRS_BYTE] = RRS_REQUEST;
		setChannel(toReturn, channelToClose);
		// no guar bit set
		ArrayUtil.writeInt(toReturn, msgLenOffset, dataLength);
		toReturn[24] = 0;
		toReturn[24 + 1] = (byte) (secure ? 1 : 0);
		return toReturn;
	}

	/**
	 * When the original has a message ID, it is copied in and the ID bit set, so the constructors
	 * place m_payload_loc after it and getErrCode and getErrInfo read the two ints there. Example:
	 * with an ID the array is 48 bytes and the length field 24, without one 32 and 8.
	 */
	public static byte[] buildErrorMgram(int errCode, int errInfo,
			Mgram origMgram, int channel) {
		boolean writeId = !(origMgram == null || origMgram.m_ID_loc <= 0);
		byte[] mgram;
		int lengthAfterInt = 0;
		int locAfterInt = 24;
		if (writeId) {
			lengthAfterInt = ID_LEN + 8;
			mgram = new byte[lengthAfterInt + 24];
			mgram[ID_BYTE] |= ID_MASK;
			System.arraycopy(origMgram.m_data, origMgram.m_ID_loc, mgram,
					locAfterInt, ID_LEN);
			locAfterInt += ID_LEN;
		} else {
			lengthAfterInt = 8;
			mgram = new byte[lengthAfterInt + 24];
		}
		mgram[VERS_BYTE] = CURR_VERSION;
		mgram[TYPE_BYTE] = ERROR_TYPE;
		setChannel(mgram, channel);
		ArrayUtil.writeInt(mgram, msgLenOffset, lengthAfterInt);
		ArrayUtil.writeInt(mgram, locAfterInt, errCode);
		ArrayUtil.writeInt(mgram, locAfterInt + 4, errInfo);
		return mgram;
	}

	/**
	 * One-byte payload holding the minimum priority.
	 */
	public static byte[] buildFlowControlMgram(byte minPrio, int flowBackChan) {
		byte[] bytes = new byte[1 + 24];
		bytes[VERS_BYTE] = CURR_VERSION;
		bytes[TYPE_BYTE] = FLOW_CONTROL_TYPE;
		bytes[PRIO_BYTE] = FLOW_CONTROL_PRIORITY;
		bytes[GUAR_BYTE] = 0;
		setChannel(bytes, flowBackChan);
		ArrayUtil.writeInt(bytes, msgLenOffset, 1);
		bytes[24] = minPrio;
		return bytes;
	}

	/**
	 * A 24-byte payload of three longs in order: client ID, newRP and reqTrack.
	 */
	public static byte[] buildGRConvertMgram(long newClientID, long newRP,
			int channel, long reqTrack) {
		byte[] bytes = new byte[24 + 24];
		bytes[VERS_BYTE] = CURR_VERSION;
		bytes[TYPE_BYTE] = GR_CONVERT_TYPE;
		bytes[GUAR_BYTE] = 0;
		setChannel(bytes, channel);
		ArrayUtil.writeInt(bytes, msgLenOffset, 24);
		ArrayUtil.writeLong(bytes, 24, newClientID);
		ArrayUtil.writeLong(bytes, 24 + 8, newRP);
		ArrayUtil.writeLong(bytes, 24 + 16, reqTrack);
		return bytes;
	}

	/**
	 * An eight-byte token payload, printed by printMgramPayload.
	 */
	public static byte[] buildIBConvertMgram(long token, int channel) {
		byte[] bytes = new byte[8 + 24];
		bytes[VERS_BYTE] = CURR_VERSION;
		bytes[TYPE_BYTE] = IB_CONVERT_TYPE;
		bytes[GUAR_BYTE] = 0;
		setChannel(bytes, channel);
		ArrayUtil.writeInt(bytes, msgLenOffset, 8);
		ArrayUtil.writeLong(bytes, 24, token);
		return bytes;
	}

	/**
	 * Needs the guaranteed field; nacks this mgram's tracking number.
	 */
	public byte[] buildNack(int channel) {
		return buildNack(ArrayUtil.read6ByteLong(m_data, m_guar_loc), channel);
	}

	/**
	 * Clones the 30-byte template and fills the tracking number at 24.
	 */
	public static byte[] buildNack(long msgTracking, int channel) {

		byte[] nack = nackTemplate.clone();
		setChannel(nack, channel);
		ArrayUtil.write6ByteLong(nack, ackHeaderLength, msgTracking);
		return nack;
	}

	/**
	 * Echoes the request's bytes from m_payload_loc to the end on the request's channel; for a
	 * request from buildPingRequest those are the caller's bytes, because byte 24 is consumed as
	 * the reply-priority byte.
	 */
	public static byte[] buildPingReply(Mgram pingReq) {
		int payloadLength = pingReq.m_data.length - pingReq.m_payload_loc;
		byte[] ping = new byte[24 + payloadLength];
		ping[VERS_BYTE] = CURR_VERSION;
		ping[TYPE_BYTE] = PING_TYPE;
		ping[PRIO_BYTE] = FLOW_CONTROL_PRIORITY;
		ping[RRS_BYTE] = RRS_REPLY;
		// channel number associated with request
		setChannel(ping, pingReq.channel);
		ArrayUtil.writeInt(ping, msgLenOffset, payloadLength);
		if (payloadLength != 0) {
			System.arraycopy(pingReq.m_data, pingReq.m_payload_loc, ping,
					24, payloadLength);
		}
		return ping;
	}

	/**
	 * Builds a byte array containing a PING request that contains the
	 * specified bytes.
	 * 
	 * @param buf
	 *            the bytes that will be in the PING request's payload
	 * @param channel
	 * @return the raw bytes for the PING request Mgram
	 */
	public static byte[] buildPingRequest(byte[] buf, int channel) {
		// Example: a 3-byte buf gives a 28-byte array with 4 in the length field.
		byte[] ping = new byte[24 + 1 + buf.length];
		ping[VERS_BYTE] = CURR_VERSION;
		ping[TYPE_BYTE] = PING_TYPE;
		ping[PRIO_BYTE] = FLOW_CONTROL_PRIORITY;
		ping[RRS_BYTE] = RRS_REQUEST;

		setChannel(ping, channel);

		ArrayUtil.writeInt(ping, msgLenOffset, buf.length + 1);
		// The constructors read this zero byte as reply priority 0 and reply format AF_NONE, and
		// PING carries no reply string, so the payload starts at 25.
		ping[24] = 0; // boolean flags
		if (buf.length != 0) {
			System.arraycopy(buf, 0, ping, 24 + 1, buf.length);
		}
		return ping;
	}

	/**
	 * Same layout as the extended _buildAck but typed QUEUE_ACK; with both flags set the array is
	 * 24 + 6 + 4 + 6 + 8 + 2 = 50 bytes.
	 */
	public static byte[] buildQAck(long msgTracking, long clientID, short err,
			boolean guaranteed, long ackTracking, boolean txn, int tid, int chan) {

		int length = 24 + (guaranteed ? 6 : 0) + (txn ? 4 : 0)
				+ MSG_TRACKING_LEN + CLIENT_ID_LEN + ERR_FIELD_LEN;

		byte[] toReturn = new byte[length];
		toReturn[VERS_BYTE] = CURR_VERSION;
		toReturn[TYPE_BYTE] = QUEUE_ACK_TYPE;
		toReturn[PRIO_BYTE] = ACK_PRIORITY;

		setChannel(toReturn, chan);

		ArrayUtil.writeInt(toReturn, msgLenOffset, length - 24);
		int cursor = 24;

		if (guaranteed) {
			toReturn[GUAR_BYTE] |= GUAR_MASK;
			ArrayUtil.write6ByteLong(toReturn, cursor, ackTracking);
			cursor += MSG_TRACKING_LEN;
		}

		if (txn) {
			toReturn[TXN_BYTE] |= TXN_MASK;
			ArrayUtil.writeInt(toReturn, cursor, tid);
			cursor += 4;
		}

		ArrayUtil.write6ByteLong(toReturn, cursor, msgTracking);
		ArrayUtil.writeShort(toReturn, cursor + MSG_TRACKING_LEN, err);
		ArrayUtil.writeLong(toReturn, cursor + MSG_TRACKING_LEN + ERR_FIELD_LEN,
				clientID);
		return toReturn;
	}

	/**
	 * Template form typed QUEUE_ACK, with the client ID bytes left zero.
	 */
	public static byte[] buildQAck(long tracking, short err, int channel) {
		byte[] ack = ackTemplate.clone();
		ack[TYPE_BYTE] = QUEUE_ACK_TYPE;
		setChannel(ack, channel);
		ArrayUtil.write6ByteLong(ack, ackHeaderLength, tracking);
		ArrayUtil.writeShort(ack, nackErrOffset, err);
		return ack;
	}

	/**
	 * Copies this mgram's guaranteed tracking bytes, so m_guar_loc must be set.
	 */
	public byte[] buildQAck(short err, int channel) {

		if (debugEnabled) {
			debug("building ack for #" + m_guarTracking);
		}

		byte[] ack = ackTemplate.clone();
		ack[TYPE_BYTE] = QUEUE_ACK_TYPE;
		setChannel(ack, channel);
		System.arraycopy(m_data, m_guar_loc, ack, ackHeaderLength,
				MSG_TRACKING_LEN);
		ArrayUtil.writeShort(ack, nackErrOffset, err);
		return ack;
	}

	// Build flow control Mgram for the queue
	public static byte[] buildQueueFlowControlMgram(byte minPrio, int flowBackChan) {
		byte[] bytes = new byte[1 + 24];
		bytes[VERS_BYTE] = CURR_VERSION;
		bytes[TYPE_BYTE] = QUEUE_FLOW_CONTROL_TYPE;
		bytes[PRIO_BYTE] = FLOW_CONTROL_PRIORITY;
		bytes[GUAR_BYTE] = 0;
		setChannel(bytes, flowBackChan);
		ArrayUtil.writeInt(bytes, msgLenOffset, 1);
		bytes[24] = minPrio;
		return bytes;
	}
	
	/**
	 * Same layout as buildBlockMgram, except that the RRS bits in byte 6 mark it as a request.
	 */
	public static byte[] buildResumeMgram(int flowChan, byte[] destBytes,
			int destLen, boolean blocked) {
		int messageLength = 1 + destLen;
		int arrayLength = messageLength + 24;
		byte[] bytes = new byte[arrayLength];
		bytes[VERS_BYTE] = CURR_VERSION;
		bytes[TYPE_BYTE] = RESUME_TYPE;
		bytes[PRIO_BYTE] = FLOW_CONTROL_PRIORITY;
		bytes[RRS_BYTE] = RRS_REQUEST;
		Mgram.setChannel(bytes, flowChan);
		ArrayUtil.writeInt(bytes, Mgram.msgLenOffset, messageLength);
		bytes[24] = blocked ? (byte) 1 : (byte) 0;
		System.arraycopy(destBytes, 0, bytes, 24 + 1, destLen);
		return bytes;
	}

	/**
	 * An in-memory marker with an empty m_data; isTransactionalPublish returns false on the empty
	 * array, so serialize can still write it.
	 */
	public static Mgram buildTxnEOFMarker() {

		Mgram eofMarker = new Mgram();
		eofMarker.m_type = TXN_FILE_EOF_MARKER_TYPE;
		eofMarker.m_data = new byte[0];

		return eofMarker;
	}

	public static byte[] buildVersionMgram(int channel) {

		return buildVersionMgram(channel, CURR_VERSION);
	}

	/**
	 * A version mgram is only 20 bytes, header and channel, which matches the stream constructor
	 * returning right after the channel.
	 */
	public static byte[] buildVersionMgram(int channel, byte version) {

		byte[] toReturn = new byte[CHANNEL_LOC + CHANNEL_LEN];

		toReturn[VERS_BYTE] = version;
		toReturn[TYPE_BYTE] = VERSION_TYPE;
		setChannel(toReturn, channel);
		return toReturn;
	}

	/**
	 * Zeroes the attribute byte at 20 and returns its old value; the secure bit in byte 6 is left
	 * as it is.
	 */
	public byte clearSecurity() {
		byte toRet = m_data[SEC_ATTR_OFF];
		m_data[SEC_ATTR_OFF] = 0;
		return toRet;
	}

	public void clearTransactionPublish() {

		m_data[TXNPUBLISH_BYTE] &= ~TXNPUBLISH_MASK;
	}

	/**
	 * Shallow copy: the copy shares m_data and sidebandData until one is replaced, as
	 * guaranteedCopy, reliableCopy, nonTxCopy and updateSidebandData do.
	 */
	public Object clone() {
		try {
			// shallow member-by-member copy
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// This should never happen.  This object is Cloneable.
			throw new EAssertFailure(prAccessor.getString("STR076"), e); //$NON-NLS-1$
		}
	}

	/**
	 * Deep clone the Mgram
	 * 
	 * @return clone of Mgram
	 */
	public Object deepClone() {
		// Gives the copy its own m_data array; other references such as sidebandData and m_next
		// stay shared.
		try {
			Mgram toRet = (Mgram) super.clone();
			// copy the m_data array as well
			toRet.m_data = m_data.clone();

			return toRet;
		} catch (CloneNotSupportedException e) {
			// This should never happen.  This object is Cloneable.
			throw new EAssertFailure(prAccessor.getString("STR077"), e); //$NON-NLS-1$
		}

	}

	/**
	 * Holds the log stream's lock for the whole dump so lines from other threads do not
	 * interleave; the helpers lock the same stream again, which Java allows, and any Throwable
	 * from them is printed rather than thrown.
	 */
	public void dump() {

		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {
			try {
				ps.println("==========");
				ps.println("Mgram Dump");
				ps.println("==========");

				printMgramVersion();
				printMgramType();
				printMgramPriority();
				printMgramFlags();
				printMgramSourceAddressFormat();
				printMgramDestinationAddressFormat();
				printMgramChannelNumber();
				printMgramSecurityInfo();
				printMgramMessageLength();
				printMgramMessageID();
				printMgramDestinationAddress();
				printMgramSourceAddress();
				printMgramReplyAddressFormat();
				printMgramReplyPriority();
				printMgramReplyAddress();
				printMgramGuaranteedTrackingNumber();
				printMgramExpirationDate();
				printMgramTransactionID();
				printMgramPayload();

				ps.println("==========");
			} catch (Throwable t) {
				ps.println("Error dumping mgram: " + t.toString());
			}
		}
	}

	/**
	 * Prints one line of type, priority, channel and RRS read from m_data, followed by the payload
	 * summary.
	 */
	public void dumpSummary() {

		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {
			try {
				byte t = m_data[TYPE_BYTE];
				byte p = m_data[PRIO_BYTE];
				int rt = m_data[RRS_BYTE] & RRS_MASK;

				ps.println("MGRAM Type: " + t + " " + formatType(t)
						+ " Prio: " + p + " " + formatPriority(p) + " Chan: "
						+ channel + " RRS: " + rt + " " + formatRRS(rt));

				printMgramPayload();
			} catch (Throwable t) {
				ps.println("Error dumping mgram: " + t.toString());
			}
		}
	}

	/**
	 * Copies the message key, whose length is read from bytes 21-22, into subjKeyBuffer and
	 * encrypts that copy with the session key; m_data keeps the plain key.
	 */
	public void encryptMessageKey(byte[] subjKeyBuffer,
			BaseConnection connection, IMessageProtection enc)
			throws ESecurityGeneralException
	{
		// copy the message key into the target buffer and encrypt it there
		short keyLen = ArrayUtil.readShort(m_data, SEC_KEY_LEN_OFF);

		System.arraycopy(m_data, SEC_KEY_OFF, subjKeyBuffer, 0, keyLen);
		enc.encryptWithSessionKey(subjKeyBuffer, 0, keyLen);
	}

	/**
	 * Encrypts outputSize bytes in place starting after the message length field, using the key at
	 * 23, so m_data must already have room for the pad. The reader checks the message MAC on
	 * plaintext, so macMessageWithMessageKey must run before this.
	 */
	public void encryptMessageWithMessageKey(IMessageProtection enc)
			throws ESecurityGeneralException
	{
		int outputSize = enc.getOutputSize(m_MessageLen);
		// Copy the message key from the m_data into a byte[]
		byte[] msgKey = new byte[m_SubjKeyLen];
		System.arraycopy(m_data, SEC_KEY_OFF, msgKey, 0, m_SubjKeyLen);
		enc.encrypt(msgKey, m_data, (m_msg_len_loc + MSG_LENGTH_LEN),
				outputSize);
	}

	/**
	 * Only NORMAL, HIGH, ACK and MAX have names; user priorities 1-9 give UNKNOWN.
	 */
	public static String formatPriority(int priority) {

		switch (priority) {
		case NORMAL_PRIORITY:
			return "NORMAL";
		case HIGH_PRIORITY:
			return "HIGH";
		case ACK_PRIORITY:
			return "ACK";
		case MAX_PRIORITY:
			return "MAX";
		default:
			return "UNKNOWN";
		}
	}

	public static String formatRRS(int rrs) {
		switch (rrs) {
		case RRS_SEND:
			return "SEND";
		case RRS_REQUEST:
			return "REQUEST";
		case RRS_REPLY:
			return "REPLY";
		default:
			return "UNKNOWN";
		}
	}

	/**
	 * Types with no case here, such as BLOCK or NACK, give UNKNOWN TYPE; printMgramType names more
	 * of them.
	 */
	public static String formatType(int type) {

		switch (type) {
		case ERROR_TYPE:
			return "ERROR";
		case PING_TYPE:
			return "PING";
		case CONNECT_TYPE:
			return "CONNECT";
		case NORMAL_TYPE:
			return "NORMAL";
		case ACK_TYPE:
			return "ACK";
		case VERSION_TYPE:
			return "VERSION";
		case IB_CONVERT_TYPE:
			return "IB_CONVERT";
		case FLOW_CONTROL_TYPE:
			return "FLOW_CONTROL_TYPE";
		case DISCONNECT_TYPE:
			return "DISCONNECT";
		case QUEUE_NORMAL_TYPE:
			return "QUEUE_NORMAL";
		case QUEUE_GET_TYPE:
			return "QUEUE_GET";
		case QUEUE_ACK_TYPE:
			return "QUEUE_ACK";
		case QUEUE_FLOW_CONTROL_TYPE:
			return "QUEUE_FLOW_CONTROL_TYPE";
		default:
			return "UNKNOWN TYPE";
		}
	}

	/**
	 * The client ID follows the six-byte tracking number and two-byte error code, at m_payload_loc
	 * + 8; m_payload_loc already skips the ack's guaranteed and transaction fields. Any other type
	 * is an assertion failure.
	 */
	public long getAckClientID() {
		if (m_type == ACK_TYPE || m_type == QUEUE_ACK_TYPE) {
			return ArrayUtil.readLong(m_data, m_payload_loc + MSG_TRACKING_LEN
					+ ERR_FIELD_LEN);
		}
		throw new EAssertFailure("", null); //$NON-NLS-1$
	}

	/**
	 * Only ACK_TYPE is accepted here; the error code is at m_payload_loc + 6.
	 */
	public short getAckErrCode() {
		if (m_type == ACK_TYPE) {
			return ArrayUtil.readShort(m_data, m_payload_loc + MSG_TRACKING_LEN);
		}
		throw new EAssertFailure("", null); //$NON-NLS-1$
	}

	public long getAckMsgTracking() {
		if (m_type == ACK_TYPE) {
			return ArrayUtil.read6ByteLong(m_data, m_payload_loc);
		}
		throw new EAssertFailure("", null); //$NON-NLS-1$
	}

	/**
	 * Returns a copy of the body without the cipher pad at the end, or null when no body was
	 * flagged. Example: 120 data bytes, body at 80 and pad 8 give 32 bytes.
	 */
	public byte[] getBody() {
		if (m_body_loc != 0) {
			int bodyLen = m_data.length - m_body_loc - m_MessageLenPad;
			byte[] body = new byte[bodyLen];
			System.arraycopy(m_data, m_body_loc, body, 0, bodyLen);
			return body;
		}
		return null;
	}

	public int getChannel() {
		return channel;
	}

	/**
	 * Big-endian int from bytes 16-19, the same layout setChannel writes.
	 */
	public static int getChannel(byte[] inMsg) {
		return ((inMsg[CHANNEL_LOC] & 0xff) << 24)
				| ((inMsg[CHANNEL_LOC + 1] & 0xff) << 16)
				| ((inMsg[CHANNEL_LOC + 2] & 0xff) << 8)
				| (inMsg[CHANNEL_LOC + 3] & 0xff);
	}

	/**
	 * Deserializes the ConnectRequest written by buildConnectRequest, starting after the flags
	 * byte at 24. resolveClass admits only classes passing isConnectRequestClass and refuses proxy
	 * classes; any read failure becomes an EAssertFailure.
	 */
	public ConnectRequest getConnectRequest() {
		int len = ArrayUtil.readInt(m_data, msgLenOffset);
		ByteArrayInputStream byteIn = new ByteArrayInputStream(m_data,
				24 + 1, len); // skip the flags..
		try {
			ObjectInputStream ois = new ObjectInputStream(byteIn) {
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					Class<?> cl = super.resolveClass(desc);
					if (!isConnectRequestClass(cl)) {
						throw new InvalidClassException(desc.getName());
					}
					return cl;
				}

				protected Class<?> resolveProxyClass(String[] interfaces)
						throws IOException, ClassNotFoundException {
					throw new InvalidClassException("proxy");
				}
			};
			return (ConnectRequest) ois.readObject();
		} catch (IOException ioe) {
			throw new EAssertFailure(prAccessor.getString("STR074")); //$NON-NLS-1$
		} catch (ClassNotFoundException ce) {
			throw new EAssertFailure(prAccessor.getString("STR075")); //$NON-NLS-1$
		}
	}

	/**
	 * Arrays are unwrapped to their element type first, so String[][] is checked as String;
	 * accepted are primitives, String, Boolean, Character, java.lang number classes, and
	 * supertypes or subtypes of ConnectRequest.
	 */
	private static boolean isConnectRequestClass(Class<?> cl) {
		while (cl.isArray()) {
			cl = cl.getComponentType();
		}
		return cl.isPrimitive() || cl == String.class || cl == Boolean.class
				|| cl == Character.class
				|| (Number.class.isAssignableFrom(cl) && cl.getName()
						.startsWith("java.lang."))
				|| cl.isAssignableFrom(ConnectRequest.class)
				|| ConnectRequest.class.isAssignableFrom(cl);
	}

	/**
	 * Encodes the remaining time as eight big-endian bytes, the relative form the stream
	 * constructor expects; tteMillis T + 5000 read at T + 2000 gives 3000, and the value is
	 * negative once expired.
	 */
	public byte[] getCurrentTTL() {

		byte[] toRet = new byte[TTE_FIELD_LEN];
		setTTE(toRet, 0, tteMillis - System.currentTimeMillis());
		return toRet;
	}

	/**
	 * Does the same for a raw array whose TTE bytes already hold an absolute time.
	 */
	public static byte[] getCurrentTTL(byte[] msg) {
		byte[] toRet = new byte[TTE_FIELD_LEN];
		setTTE(toRet, 0, getTTE(msg) - System.currentTimeMillis());
		return toRet;
	}

	/**
	 * Decodes the big-endian int at m_payload_loc, the first value buildErrorMgram writes.
	 */
	public int getErrCode() {
		if (m_type != ERROR_TYPE) {
			throw new EAssertFailure(prAccessor.getString("STR072"), //$NON-NLS-1$
					null);
		}

		int loc = m_payload_loc;

		return ((m_data[loc++] & 0xff) << 24)
				| ((m_data[loc++] & 0xff) << 16)
				| ((m_data[loc++] & 0xff) << 8)
				| (m_data[loc] & 0xff);
	}

	public int getErrInfo() {
		if (m_type != ERROR_TYPE) {
			throw new EAssertFailure(prAccessor.getString("STR073"), //$NON-NLS-1$
					null);
		}

		return ArrayUtil.readInt(m_data, m_payload_loc + 4);

	}

	/**
	 * The destination is decoded from byte 25, after the routing byte.
	 */
	public String getFlowDestination() throws UTFDataFormatException {
		if (m_type != BLOCK_TYPE && m_type != RESUME_TYPE) {
			throw new EAssertFailure("");
		} else {
			return StringUtil.UTFToString(m_data, 24 + 1);
		}
	}

	public boolean getFlowRoutingBit() {
		if (m_type != BLOCK_TYPE && m_type != RESUME_TYPE) {
			throw new EAssertFailure("");
		} else {
			// The routing byte at 24 is 1 when the mgram was built with blocked set.
			return m_data[24] == 1;
		}
	}

	/**
	 * Reads the error short at the fixed offset 30, which matches acks with no guaranteed or
	 * transaction field.
	 */
	public int getQAckErrInfo() {

		return ArrayUtil.readShort(m_data, nackErrOffset);
	}

	/**
	 * Combines bits 0-1 of byte 5, shifted left by one, with bit 7 of byte 6; byte 5 ending in
	 * binary 11 and byte 6 with its top bit set give 6 | 1 = 7, RTE_GLOBAL.
	 */
	public int getRTE() {
		return ((m_data[RTE_BYTE1] & RTE_MASK1) << RTE_SHIFT1)
				| ((m_data[RTE_BYTE2] & RTE_MASK2) >>> RTE_SHIFT2);
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public SidebandData getSidebandData() {
		return sidebandData;
	}

	/**
	 * Decodes from m_payload_loc + 1, which equals m_subject_loc because the subject directly
	 * follows the flags byte, and caches the result.
	 */
	public String getSubject() throws UTFDataFormatException {
		if (subject != null) {
			return subject;
		}
		if (m_subject_loc == 0) {
			return null;
		}
		subject = StringUtil.UTFToString(m_data, m_payload_loc + 1);
		return subject;
	}

	public boolean getSuccessor() {

		return (m_data[SUCSR_BYTE] & SUCSR_MASK) != 0;
	}

	public long getTTE() {
		return tteMillis;
	}

	/**
	 * Reads the eight big-endian bytes at 8-15.
	 */
	public static long getTTE(byte[] data) {
		long toRet = 0;
		int cur = TTE_VALUE_BYTE;

		toRet = ((data[cur++] & 0xffL) << 56)
				| ((data[cur++] & 0xffL) << 48)
				| ((data[cur++] & 0xffL) << 40)
				| ((data[cur++] & 0xffL) << 32)
				| ((data[cur++] & 0xffL) << 24)
				| ((data[cur++] & 0xffL) << 16)
				| ((data[cur++] & 0xffL) << 8)
				| (data[cur++] & 0xffL);

		return toRet;
	}

	public byte getType() {
		return m_type;
	}

	public static byte getType(byte[] msg) {
		return msg[TYPE_BYTE];
	}

	public byte getVersion() {
		return m_version;
	}

	/**
	 * Returns a clone with a six-byte guaranteed field inserted at m_guar_insert_loc, newTracking
	 * written into it and, if succ, the successor bit set. Example: 100 unsecured bytes with
	 * length 76 become 106 bytes with 82. Offsets before the insertion point stay; the
	 * transaction, payload, subject and body offsets move by six.
	 */
	public Mgram guaranteedCopy(long newTracking, boolean succ,
			IMessageProtection enc)
	{

		// guarantee the copy of the mgram here
		Mgram outbound = (Mgram) this.clone();
		int newMsgLen = (m_data.length - m_MessageLenPad) + GUAR_FIELD_LEN;
		int msgLen = this.m_MessageLen + GUAR_FIELD_LEN;
		int newPadLen = 0;
		outbound.m_MessageLen = msgLen;

		// For secure mgrams the pad is recomputed for the new plaintext length, and the copy's pad
		// bytes are left zero.
		if (this.isSecure()) {
			outbound.m_MessageLenPad = enc.getOutputSize(msgLen) - msgLen;
			newPadLen = outbound.m_MessageLenPad;
		}

		outbound.m_data = new byte[newMsgLen + newPadLen];
		System.arraycopy(this.m_data, 0, outbound.m_data, 0, m_guar_insert_loc);
		// copy the remainder of the mgram after inserted guar field
		System.arraycopy(this.m_data, m_guar_insert_loc, outbound.m_data,
				m_guar_insert_loc + GUAR_FIELD_LEN, this.m_data.length
						- m_MessageLenPad - m_guar_insert_loc);
		// write the new message length inside the outbound mgram
		// m_msg_len_loc is location of old message length
		ArrayUtil.writeInt(outbound.m_data, outbound.m_msg_len_loc, msgLen);
		// set the guaranteed mask in the appropriate byte
		outbound.m_data[GUAR_BYTE] |= GUAR_MASK;
		// now set the guarTracking value of the mgram in the m_data
		// and set the guar insertion location
		outbound.m_guar_loc = m_guar_insert_loc;
		// m_guar_loc must be set first, since setGuarTracking writes at that offset.
		outbound.setGuarTracking(newTracking);
		if (succ) {
			outbound.setSuccessor(true);
		}
		// Update the offsets
		if (outbound.m_txn_loc != 0) {
			outbound.m_txn_loc += GUAR_FIELD_LEN;
		}

		outbound.m_payload_loc += GUAR_FIELD_LEN;

		if (outbound.m_subject_loc != 0) {
			outbound.m_subject_loc += GUAR_FIELD_LEN;
		}
		if (outbound.m_body_loc != 0) {
			outbound.m_body_loc += GUAR_FIELD_LEN;
		}
		return outbound;
	}

	public boolean hasTTE() {
		return hasTTE(m_data);
	}

	public static boolean hasTTE(byte[] data) {
		return (data[TTE_BYTE] & TTE_MASK) > 0;
	}

	public boolean isDiscardable() {
		return discardable;
	}

	public boolean isSecure() {
		// Tests bit 0x10 of byte 6 in m_data, whereas the stream constructor asks the buffer.
		return ((m_data[SECURITY_BYTE] & SECURITY_MASK) > 0);
	}

	/**
	 * Checks the parsed absolute time rather than the flag bit, so it also reflects a value
	 * restored by unserialize.
	 */
	public boolean isTTE() {
		return (tteMillis != 0);
	}

	// Transactional Publish (TP) refers to Publish messages that are part
	// of a transaction. These messages get the TP bit set and carry
	// m_txnpublish_tid.
	public boolean isTransactionalPublish() {
		// An empty m_data, as in the transaction-file marker, counts as not transactional.
		if ((m_data == null) || (m_data.length <= 0)) {
			return false;
		}
		return (m_data[TXNPUBLISH_BYTE] & TXNPUBLISH_MASK) > 0;
	}

	public boolean isTxnEOFMarker() {

		return m_type == TXN_FILE_EOF_MARKER_TYPE;
	}

	/**
	 * Sums fixedLength, the data bytes, the serialized sideband size and the subject's character
	 * count; 200 data bytes and subject "a.b" with no sideband give 145 + 200 + 3 = 348. A subject
	 * decoding failure is printed and its length left out.
	 */
	public int length() {

		int toRet = fixedLength + m_data.length;
		// add sideband data size
		if (sidebandData != null) {
			toRet += sidebandData.getSerializedLength();
		}
		// add subject length
		try {
			if (m_subject_loc != 0) {
				toRet += getSubject().length();
			}
		} catch (UTFDataFormatException e) {
			e.printStackTrace();
		}
		return toRet;
	}

	/**
	 * Writes a MAC of header bytes 0-7, keyed with the message key at 23, into the digest slot
	 * after the two-byte digest length; this is what the stream constructor verifies for
	 * header-MAC mgrams. The digest length field itself is not written here.
	 */
	public void macHeaderWithMessageKey(IMessageProtection enc)
			throws ESecurityGeneralException
	{
		int digestLen = enc.getHashSize();
		int digestLoc = SEC_KEY_OFF + m_SubjKeyLen + SEC_KEYLEN_LEN;

		// CALCULATE THE DIGEST
		enc.mac(m_data, SEC_KEY_OFF, m_SubjKeyLen, m_data, 0,
				PROTECTED_HEADER_LEN, m_data, digestLoc, digestLen);
	}

	/**
	 * Calculate the message MAC with the message key and store the result in
	 * this mgram.
	 * 
	 * @param enc
	 *            the message protection used to calculate the MAC
	 */

	public void macMessageWithMessageKey(IMessageProtection enc)
			throws ESecurityGeneralException
	{

		// MACs m_MessageLen plaintext bytes from the message start, keyed with the message key,
		// into the digest slot after the key and the two-byte digest length.
		int digestLen = enc.getHashSize();
		int digestLoc = SEC_KEY_OFF + m_SubjKeyLen + SEC_KEYLEN_LEN;

		// CALCULATE THE DIGEST
		enc.mac(m_data, SEC_KEY_OFF, m_SubjKeyLen, m_data,
				(m_msg_len_loc + MSG_LENGTH_LEN), m_MessageLen, m_data,
				digestLoc, digestLen);
	}

	/**
	 * @return a clone of this Mgram without the transaction field
	 */

	public Mgram nonTxCopy(IMessageProtection enc) {

		// Returns a clone with the four-byte transaction field at m_txn_loc removed and the TXN
		// bit cleared, so that field is expected to be present. Example: 110 unsecured bytes with
		// length 86 become 106 and 82. The copy's m_txn_loc still holds the old offset when used
		// as the copy destination and is zeroed afterwards.
		Mgram copy = (Mgram) this.clone();
		int newMsgLen[] = new int[1];

		int msgLen = this.m_MessageLen - 4;
		int newPadLen = 0;
		// set the new length of the copy message
		copy.m_MessageLen = msgLen;
		// also set the encrypted length if this is secure
		if (this.isSecure()) {
			copy.m_MessageLenPad = enc.getOutputSize(msgLen) - msgLen;
			newPadLen = copy.m_MessageLenPad;
		}

		newMsgLen[0] = (m_data.length - m_MessageLenPad) - 4;
		copy.m_data = new byte[newMsgLen[0] + newPadLen];
		// copy the bytes before the transactional field
		System.arraycopy(this.m_data, 0, copy.m_data, 0, m_txn_loc);
		// write the new message length inside the outbound mgram
		ArrayUtil.writeInt(copy.m_data, copy.m_msg_len_loc, msgLen);
		// copy the bytes after the transactional field
		System.arraycopy(this.m_data, m_txn_loc + 4, copy.m_data, copy.m_txn_loc,
				this.m_data.length - m_MessageLenPad - m_txn_loc - 4);
		// clear the transaction mask
		copy.m_data[TXN_BYTE] &= ~TXN_MASK;
		copy.m_txn_loc = 0;
		// subtract 4 bytes from all payload fields after the txn_loc 
		copy.m_payload_loc -= 4;
		if (copy.m_subject_loc != 0) {
			copy.m_subject_loc -= 4;
		}
		if (copy.m_body_loc != 0) {
			copy.m_body_loc -= 4;
		}
		if (debugEnabled) {
			debug("nonTxCopy() called, new length is " + copy.m_data.length);
		}

		return copy;
	}

	/**
	 * Mirrors the size arithmetic of nonTxCopy without building the copy: fixedLength plus the
	 * data less four bytes, the pad recomputed for the shorter plaintext, and the sideband size;
	 * unlike length(), no subject length is added.
	 */
	public int nonTxSize(IMessageProtection enc) {

		int messagelen[] = new int[1];

		messagelen[0] = (m_data.length - m_MessageLenPad) - 4;
		int enclength = 0;

		int msgLen = this.m_MessageLen - 4;

		if (this.isSecure()) {
			int encLength = enc.getOutputSize(msgLen);
			enclength = encLength - msgLen;
		}

		int toRet = fixedLength + messagelen[0] + enclength;
		// add sideband data size
		if (sidebandData != null) {
			toRet += sidebandData.getSerializedLength();
		}

		return toRet;
	}

	/**
	 * Fills subjectKey with secure random bytes and copies the first getSecretKeyLength() of them
	 * to offset 23, so subjectKey must be at least that long.
	 */
	public void placeMessageKey(IMessageProtection enc, byte[] subjectKey) {
		ProgressSecureRandom r = ProgressSecureRandom.theSecureRandom();
		r.nextBytes(subjectKey);
		System.arraycopy(subjectKey, 0, m_data, SEC_KEY_OFF,
				enc.getSecretKeyLength());
	}

	/**
	 * Prints the address in the given format; an unknown format prints nothing.
	 */
	public static void printAddress(int af, byte[] buffer, int loc) {

		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {
			switch (af) {
			case AF_NONE:
				ps.println("NONE");
				return;
			case AF_STRING:
				ps.println(ArrayUtil.getString(buffer, loc));
				return;
			case AF_FIXED:
				ps.println(ArrayUtil.readInt(buffer, loc));
				return;
			case AF_VAR:
				ps.println(SubjectUtil.crackDestAddr(buffer, loc));
				return;
			}
		}
	}

	public static void printAddressFormat(int af) {

		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {
			switch (af) {
			case AF_NONE:
				ps.println("NONE");
				return;
			case AF_STRING:
				ps.println("AF_STRING");
				return;
			case AF_FIXED:
				ps.println("AF_FIXED");
				return;
			case AF_VAR:
				ps.println("AF_VAR");
				return;
			default:
				ps.println("UNKNOWN");
				return;
			}
		}
	}

	/**
	 * Reads the destination as a two-byte count followed by that many four-byte ids, and prints
	 * them to standard output rather than the session log.
	 */
	public void printDestAddress() {

		int read_offset = m_da_loc;
		// read in number of entries
		int entries = ArrayUtil.readShort(m_data, read_offset);
		read_offset += 2;
		for (int i = 0; i < entries; i++) {
			int id = ArrayUtil.readInt(m_data, read_offset);
			read_offset += 4;
			System.out.println(String.valueOf(id));
		}

	}

	public void printMgramChannelNumber() {
		PrintStream ps = SessionConfig.getLog();
		ps.println("Channel #: " + channel);
	}

	public void printMgramDestinationAddress() {
		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {
			ps.print("Destination Address: ");
			printAddress(m_daf, m_data, m_da_loc);
		}
	}

	public void printMgramDestinationAddressFormat() {

		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {
			ps.print("Destination Address Format: ");
			printAddressFormat(m_daf);
		}
	}

	public void printMgramExpirationDate() {

		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {
			ps.print("Expiration Date: ");
			// Printed as a date because the stream constructor rewrites these bytes to an absolute
			// time.
			if ((m_data[TTE_BYTE] & TTE_MASK) != 0) {
				ps.println(new Date(ArrayUtil.readLong(m_data, TTE_VALUE_BYTE)));
			} else {
				ps.println("NONE");
			}
		}
	}

	public void printMgramFlags() {

		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {
			ps.print("Flags: ");
			if ((m_data[SUCSR_BYTE] & SUCSR_MASK) > 0) {
				ps.print("successor ");
			}

			if ((m_data[TXN_BYTE] & TXN_MASK) > 0) {
				ps.print("transactional ");
			}

			if ((m_data[JMS_PERSIST_BYTE] & JMS_PERSIST_MASK) > 0) {
				ps.print("persistent ");
			}

			// RTE values without a name here, 3 to 6, print nothing.
			switch (getRTE()) {
			case RTE_BROKER:
				ps.print("route_limit_broker ");
				break;
			case RTE_LOCAL:
				ps.print("route_limit_local ");
				break;
			case RTE_COLLECTIVE:
				ps.print("route_limit_collective ");
				break;
			case RTE_GLOBAL:
				ps.print("route_limit_global ");
				break;
			}

			if ((m_data[ID_BYTE] & ID_MASK) > 0) {
				ps.print("message_id ");
			}
			if ((m_data[SECURITY_BYTE] & SECURITY_MASK) > 0) {
				ps.print("secure ");
			}
			if ((m_data[TTE_BYTE] & TTE_MASK) > 0) {
				ps.print("expiration ");
			}
			if ((m_data[GUAR_BYTE] & GUAR_MASK) > 0) {
				ps.print("guaranteed ");
			}

			switch (m_data[RRS_BYTE] & RRS_MASK & 0xff) {
			case RRS_SEND:
				ps.print("send ");
				break;
			case RRS_REQUEST:
				ps.print("request ");
				break;
			case RRS_REPLY:
				ps.print("reply ");
				break;
			}
			ps.println();
		}
	}

	public void printMgramGuaranteedTrackingNumber() {

		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {

			ps.print("Guaranteed Tracking #: ");
			if ((m_data[GUAR_BYTE] & GUAR_MASK) != 0) {
				ps.println(ArrayUtil.read6ByteLong(m_data, m_guar_loc));
			} else {
				ps.println("NONE");
			}
		}
	}

	public void printMgramMessageID() {

		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {
			ps.print("Message ID: ");
			if (m_ID_loc > 0) {
				int idEnd = m_ID_loc + ID_LEN;
				for (int i = m_ID_loc; i < idEnd; i++) {
					ps.print(Integer.toHexString(m_data[i]));
				}
				ps.println();
			} else {
				ps.println("NONE");
			}
		}
	}

	public void printMgramMessageLength() {
		PrintStream ps = SessionConfig.getLog();
		ps.println("Message Length: " + m_MessageLen);
	}

	/**
	 * Offsets follow the builders: error ints at the payload and payload + 4; ack tracking, error
	 * and client ID at the payload, + 6 and + 8. Types with no case print nothing.
	 */
	public void printMgramPayload() {

		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {

			switch (m_type) {

			case NORMAL_TYPE:
			case QUEUE_NORMAL_TYPE:
			case QUEUE_GET_TYPE:
				if (m_subject_loc > 0) {
					ps.println("Subject: "
							+ ArrayUtil.getString(m_data, m_subject_loc));
				}
				break;
			case ERROR_TYPE:
				ps.println("Error Code: "
						+ ArrayUtil.readInt(m_data, m_payload_loc));
				ps.println("Error Info: "
						+ ArrayUtil.readInt(m_data, m_payload_loc + 4));
				break;
			case ACK_TYPE:
				ps.println("Acknowledged Message Tracking Number: "
						+ ArrayUtil.read6ByteLong(m_data, m_payload_loc));
				ps.println("Error Code: "
						+ ArrayUtil.readShort(m_data, m_payload_loc + 6));
				ps.println("Client ID: "
						+ ArrayUtil.readLong(m_data, m_payload_loc + 8));

				break;
			case IB_CONVERT_TYPE:
				ps.println("Token: "
						+ ArrayUtil.readLong(m_data, m_payload_loc));
				break;
			case NACK_TYPE:
				ps.println("Nacked Tracking Number: "
						+ ArrayUtil.read6ByteLong(m_data, m_payload_loc));
				break;
			case QUEUE_ACK_TYPE:
				ps.println("Acknowledged Message Tracking Number: "
						+ ArrayUtil.read6ByteLong(m_data, m_payload_loc));
				ps.println("Error Code: "
						+ ArrayUtil.readShort(m_data, m_payload_loc + 6));
				break;
			case CONNECT_TYPE:
				ConnectHandshaker.printConnectMgramPayload(this);
				break;
			case QUEUE_FLOW_CONTROL_TYPE:
			case FLOW_CONTROL_TYPE:
				ps.print("Minimum Priority: ");
				switch (m_data[m_payload_loc]) {
				case NORMAL_PRIORITY:
					ps.println("NORMAL_PRIORITY");
					break;
				case HIGH_PRIORITY:
					ps.println("HIGH_PRIORITY");
					break;
				case ACK_PRIORITY:
					ps.println("ACK_PRIORITY");
					break;
				case MAX_PRIORITY:
					ps.println("MAX_PRIORITY");
					break;
				default:
					ps.println("????");
				}
				break;
			}
		}
	}

	public void printMgramPriority() {

		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {
			ps.print("Priority: ");
			printPriority(m_prio);
		}
	}

	public void printMgramReplyAddress() {

		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {
			ps.print("Reply Address: ");
			if ((m_data[RRS_BYTE] & RRS_MASK & 0xff) == RRS_REQUEST) {
				printAddress(m_raf, m_data, m_rep_add_loc);
			} else {
				ps.println("NONE");
			}
		}
	}

	public void printMgramReplyAddressFormat() {

		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {
			ps.print("Reply Address Format: ");
			if ((m_data[RRS_BYTE] & RRS_MASK & 0xff) == RRS_REQUEST) {
				printAddressFormat(m_raf);
			} else {
				ps.println("NONE");
			}
		}
	}

	public void printMgramReplyPriority() {

		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {
			ps.print("Reply Priority: ");
			if ((m_data[RRS_BYTE] & RRS_MASK & 0xff) == RRS_REQUEST) {
				printPriority(m_replyPrio);
			} else {
				ps.println("NONE");
			}
		}
	}

	public void printMgramSecurityInfo() {

		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {
			ps.print("Security Attributes: ");
			if (isSecure()) {
				SecurityLogic.debugPrintPrivate(m_data[SEC_ATTR_OFF]);
			} else {
				ps.println("NONE");
			}
		}
	}

	public void printMgramSourceAddress() {

		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {
			ps.print("Source Address: ");
			printAddress(m_saf, m_data, m_sa_loc);
		}
	}

	public void printMgramSourceAddressFormat() {

		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {
			ps.print("Source Address Format: ");
			printAddressFormat(m_saf);
		}
	}

	public void printMgramTransactionID() {
		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {

			ps.print("Transaction ID: ");
			if ((m_data[TXN_BYTE] & TXN_MASK) != 0) {
				ps.println(ArrayUtil.read6ByteLong(m_data, m_txn_loc));
			} else {
				ps.println("NONE");
			}
		}
	}

	public void printMgramType() {

		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {
			ps.print("Mgam Type: ");
			switch (m_type) {
			case PING_TYPE:
				ps.println("PING");
				return;
			case CONNECT_TYPE:
				ps.println("CONNECT");
				return;
			case NORMAL_TYPE:
				ps.println("NORMAL");
				return;
			case ACK_TYPE:
				ps.println("ACK");
				return;
			case IB_CONVERT_TYPE:
				ps.println("IB_CONVERT");
				return;
			case ERROR_TYPE:
				ps.println("ERROR");
				return;
			case FLOW_CONTROL_TYPE:
				ps.println("FLOW_CONTROL_TYPE");
				return;
			case VERSION_TYPE:
				ps.println("VERSION");
				return;
			case DISCONNECT_TYPE:
				ps.println("DISCONNECT");
				return;
			case QUEUE_NORMAL_TYPE:
				ps.println("QUEUE_NORMAL");
				return;
			case QUEUE_GET_TYPE:
				ps.println("QUEUE_GET");
				return;
			case QUEUE_ACK_TYPE:
				ps.println("QUEUE_ACK");
				return;
			case QUEUE_FLOW_CONTROL_TYPE:
				ps.println("QUEUE_FLOW_CONTROL_TYPE");
				return;
			case BLOCK_TYPE:
				ps.println("BLOCK_TYPE");
				return;
			case RESUME_TYPE:
				ps.println("RESUME_TYPE");
				return;
			case NACK_TYPE:
				ps.println("NACK_TYPE");
				return;
			default:
				ps.println("UNKNOWN TYPE");
				return;
			}
		}
	}

	public void printMgramVersion() {

		PrintStream ps = SessionConfig.getLog();
		ps.println(prMessageFormat.format(prAccessor.getString("STR078"), //$NON-NLS-1$
				new Object[] { Byte.toString(m_data[VERS_BYTE]) }));
	}

	public static void printPriority(int priority) {

		PrintStream ps = SessionConfig.getLog();
		synchronized (ps) {
			switch (priority) {
			case NORMAL_PRIORITY:
				ps.println("NORMAL_PRIORITY");
				return;
			case HIGH_PRIORITY:
				ps.println("HIGH_PRIORITY");
				return;
			case ACK_PRIORITY:
				ps.println("ACK_PRIORITY");
				return;
			case MAX_PRIORITY:
				ps.println("MAX_PRIORITY");
				return;
			default:
				ps.println("UNKNOWN PRIORITY");
				return;
			}
		}
	}

	/**
	 * Returns a clone with the six-byte guaranteed field removed and the GUAR bit cleared, the
	 * reverse of guaranteedCopy, so m_guar_loc must be set. Later offsets move back six, and the
	 * copy's m_guar_loc is used as the destination before being zeroed.
	 */
	public Mgram reliableCopy(IMessageProtection enc) {

		// copy of the mgram without the guaranteed field
		Mgram copy = (Mgram) this.clone();
		int msgLen = this.m_MessageLen - GUAR_FIELD_LEN;
		int newMsgLen = (m_data.length - m_MessageLenPad) - GUAR_FIELD_LEN;
		copy.m_MessageLen = msgLen;
		int newMsgPad = 0;
		if (this.isSecure()) {
			copy.m_MessageLenPad = enc.getOutputSize(msgLen) - msgLen;
			newMsgPad = copy.m_MessageLenPad;
		}

		copy.m_data = new byte[newMsgLen + newMsgPad];
		System.arraycopy(this.m_data, 0, copy.m_data, 0, m_guar_loc);
		// write the new message length inside the outbound mgram
		ArrayUtil.writeInt(copy.m_data, copy.m_msg_len_loc, msgLen);
		// copy the remainder of the mgram after the removed guar field
		System.arraycopy(this.m_data, m_guar_loc + GUAR_FIELD_LEN, copy.m_data,
				copy.m_guar_loc, this.m_data.length - m_MessageLenPad
						- m_guar_loc - GUAR_FIELD_LEN);
		// clear the guaranteed mask in the appropriate byte
		copy.m_data[GUAR_BYTE] &= ~GUAR_MASK;
		copy.m_guar_loc = 0;

		if (copy.m_txn_loc != 0) {
			copy.m_txn_loc -= GUAR_FIELD_LEN;
		}
		copy.m_payload_loc -= GUAR_FIELD_LEN;
		if (copy.m_subject_loc != 0) {
			copy.m_subject_loc -= GUAR_FIELD_LEN;
		}
		if (copy.m_body_loc != 0) {
			copy.m_body_loc -= GUAR_FIELD_LEN;
		}

		if (debugEnabled) {
			debug("reliableCopy() called, new length is "
					+ copy.m_data.length);
		}

		return copy;

	}

	/**
	 * Writes the parsed state and then m_data in the exact order unserialize reads them, so any
	 * change must be made in both. The subject is written only when m_subject_loc is nonzero,
	 * sideband bytes are prefixed by their length or -1 when absent, and the publish ids follow
	 * only when m_data has that bit set.
	 */
	public void serialize(DataOutput ds) throws IOException {

		ds.writeByte(m_version);

		ds.writeLong(m_senderID);
		ds.writeBoolean(m_isMGramSecure);
		ds.writeInt(channel);

		ds.writeInt(m_SubjKeyLoc);
		ds.writeShort(m_SubjKeyLen);

		ds.writeShort(m_DigestLen);

		ds.writeInt(m_MessageLen);
		ds.writeByte(m_RequestProtection);

		ds.writeByte(m_type);

		ds.writeInt(m_daf);
		ds.writeInt(m_saf);
		ds.writeInt(m_raf);

		ds.writeBoolean(m_isRequest);
		ds.writeBoolean(m_isReply);
		ds.writeLong(m_guarTracking);
		ds.writeByte((byte) m_prio);
		ds.writeByte((byte) m_replyPrio);
		ds.writeBoolean(m_jmsPersistent);
		ds.writeInt(m_msg_len_loc);
		ds.writeInt(m_ID_loc);
		// Source offset is written before destination, and unserialize keeps that order.
		ds.writeInt(m_sa_loc);
		ds.writeInt(m_da_loc);
		ds.writeInt(m_rep_add_loc);
		ds.writeInt(m_rep_add_end);
		ds.writeInt(m_rep_string_loc);
		ds.writeInt(m_guar_loc);
		ds.writeInt(m_txn_loc);

		ds.writeInt(m_payload_loc);
		ds.writeInt(m_subject_loc);
		if (m_subject_loc != 0) {
			// getSubject's UTFDataFormatException is an IOException, so a bad subject fails the
			// write.
			ds.writeUTF(this.getSubject());
		}
		ds.writeInt(m_body_loc);

		ds.writeLong(tteMillis);
		ds.writeInt(m_guar_insert_loc);
		ds.writeInt(m_MessageLenPad);
		ds.writeInt(m_ack_err_loc);
		ds.writeInt(m_digest_loc);
		// sequence number
		ds.writeLong(sequenceNumber);

		// sideband data
		if (this.sidebandData == null) {
			ds.writeInt(-1);
		} else {
			byte[] bytes = this.sidebandData.toByteArray();
			ds.writeInt(bytes.length);
			ds.write(bytes, 0, bytes.length);
		}

		ds.writeInt(m_data.length);
		ds.write(m_data, 0, m_data.length);
		// transactional publish ids
		if (this.isTransactionalPublish()) {
			ds.writeInt(m_txnpublish_tid);
			ds.writeInt(m_txnpublish_tidseq);
		}
	}

	/**
	 * Updates both the cached channel and bytes 16-19 while holding this object's lock.
	 */
	public synchronized void setChannel(int newChannel) {
		channel = newChannel;
		setChannel(m_data, newChannel);
	}

	/**
	 * Writes newChannel big-endian into bytes 16-19; getChannel(byte[]) reads it back.
	 */
	public static void setChannel(byte[] inMsg, int newChannel) {
		inMsg[CHANNEL_LOC] = (byte) ((newChannel >>> 24) & 0xff);
		inMsg[CHANNEL_LOC + 1] = (byte) ((newChannel >>> 16) & 0xff);
		inMsg[CHANNEL_LOC + 2] = (byte) ((newChannel >>> 8) & 0xff);
		inMsg[CHANNEL_LOC + 3] = (byte) (newChannel & 0xff);
	}

	/**
	 * Same four-byte big-endian encoding at any index.
	 */
	public static void setChannel(byte[] inMsg, int index,
			int newChannel) {
		inMsg[index] = (byte) (newChannel >>> 24 & 0xff);
		inMsg[index + 1] = (byte) (newChannel >>> 16 & 0xff);
		inMsg[index + 2] = (byte) (newChannel >>> 8 & 0xff);
		inMsg[index + 3] = (byte) (newChannel & 0xff);
	}

	/**
	 * Writes the low 48 bits big-endian at m_guar_loc, dropping any higher bits; 0x010203040506
	 * gives bytes 01 02 03 04 05 06.
	 */
	public void setGuarTracking(long newTracking) {
		int tmploc = m_guar_loc;
		m_data[tmploc++] = (byte) (newTracking >>> 40);
		m_data[tmploc++] = (byte) (newTracking >>> 32);
		m_data[tmploc++] = (byte) (newTracking >>> 24);
		m_data[tmploc++] = (byte) (newTracking >>> 16);
		m_data[tmploc++] = (byte) (newTracking >>> 8);
		m_data[tmploc++] = (byte) (newTracking);
		this.m_guarTracking = newTracking;
	}

	public void setSequenceNumber(long ln) {
		sequenceNumber = ln;
	}

	public void setSuccessor(boolean succ) {
		if (succ) {
			m_data[SUCSR_BYTE] |= SUCSR_MASK;
		} else {
			m_data[SUCSR_BYTE] &= ~SUCSR_MASK;
		}
	}

	/**
	 * Writes tte as eight big-endian bytes starting at tteLoc.
	 */
	public static void setTTE(byte[] data, int tteLoc, long tte) {
		data[tteLoc++] = (byte) ((tte >>> 56) & 0xffL);
		data[tteLoc++] = (byte) ((tte >>> 48) & 0xffL);
		data[tteLoc++] = (byte) ((tte >>> 40) & 0xffL);
		data[tteLoc++] = (byte) ((tte >>> 32) & 0xffL);

		data[tteLoc++] = (byte) ((tte >>> 24) & 0xffL);
		data[tteLoc++] = (byte) ((tte >>> 16) & 0xffL);
		data[tteLoc++] = (byte) ((tte >>> 8) & 0xffL);
		data[tteLoc++] = (byte) (tte & 0xffL);
	}

	public static void setTTE(byte[] data, long tte) {
		setTTE(data, TTE_VALUE_BYTE, tte);
	}

	// Marks this mgram as a Transactional Publish (TP) message, part of a
	// transaction, and records its transaction id and sequence number.
	public void setTransactionalPublish(int tid, int tidseq) {
		m_data[TXNPUBLISH_BYTE] |= TXNPUBLISH_MASK;
		m_txnpublish_tid = tid;
		m_txnpublish_tidseq = tidseq;
	}

	/**
	 * A string field is a two-byte big-endian length followed by that many bytes; returns the
	 * whole span, so bytes 00 05 give 7.
	 */
	private static int stringFieldLength(byte[] inMsg, int prevOffset) {
		int returnValue = ((inMsg[prevOffset++] & 0xff) << 8);
		returnValue |= (inMsg[prevOffset++] & 0xff);
		returnValue += 2;
		return returnValue;
	}

	/**
	 * Rebuilds an mgram from serialize output without reparsing m_data; every offset is restored
	 * exactly as it was written.
	 */
	public static Mgram unserialize(DataInput dis) throws IOException {

		Mgram mgram = new Mgram();
		mgram.m_version = dis.readByte();

		mgram.m_senderID = dis.readLong();
		mgram.m_isMGramSecure = dis.readBoolean();
		mgram.channel = dis.readInt();

		mgram.m_SubjKeyLoc = dis.readInt();
		mgram.m_SubjKeyLen = dis.readShort();

		mgram.m_DigestLen = dis.readShort();

		mgram.m_MessageLen = dis.readInt();
		mgram.m_RequestProtection = dis.readByte();

		mgram.m_type = dis.readByte();

		mgram.m_daf = dis.readInt();
		mgram.m_saf = dis.readInt();
		mgram.m_raf = dis.readInt();

		mgram.m_isRequest = dis.readBoolean();
		mgram.m_isReply = dis.readBoolean();
		mgram.m_guarTracking = dis.readLong();
		mgram.m_prio = dis.readByte();
		mgram.m_replyPrio = dis.readByte();
		mgram.m_jmsPersistent = dis.readBoolean();
		mgram.m_msg_len_loc = dis.readInt();
		mgram.m_ID_loc = dis.readInt();
		mgram.m_sa_loc = dis.readInt();
		mgram.m_da_loc = dis.readInt();
		mgram.m_rep_add_loc = dis.readInt();
		mgram.m_rep_add_end = dis.readInt();
		mgram.m_rep_string_loc = dis.readInt();
		mgram.m_guar_loc = dis.readInt();
		mgram.m_txn_loc = dis.readInt();

		mgram.m_payload_loc = dis.readInt();
		mgram.m_subject_loc = dis.readInt();
		if (mgram.m_subject_loc != 0) {
			mgram.subject = dis.readUTF();
		}
		mgram.m_body_loc = dis.readInt();

		mgram.tteMillis = dis.readLong();

		mgram.m_guar_insert_loc = dis.readInt();
		mgram.m_MessageLenPad = dis.readInt();
		mgram.m_ack_err_loc = dis.readInt();
		mgram.m_digest_loc = dis.readInt();

		// sequence number
		mgram.sequenceNumber = dis.readLong();

		// sideband data
		int sbLen = dis.readInt();
		// -1 marks absent sideband data; otherwise its bytes are parsed from offset 0 of their own
		// array.
		if (sbLen > -1) {
			byte[] sbBytes = new byte[sbLen];
			dis.readFully(sbBytes);
			mgram.sidebandData = new SidebandData();
			mgram.sidebandData.deserialize(sbBytes, 0);
		}

		mgram.m_data = new byte[dis.readInt()];
		dis.readFully(mgram.m_data);
		// transactional publish ids
		if (mgram.isTransactionalPublish()) {
			mgram.m_txnpublish_tid = dis.readInt();
			mgram.m_txnpublish_tidseq = dis.readInt();
		}
		// m_next, m_nextInTxn, m_logEvt and m_fromDb are not serialized
		mgram.discardable = false;
		return mgram;
	}

	/**
	 * This is to be used to replace the sideband data in existing subject based
	 * mgram: internally this constructs the new byte array of the payload and
	 * sets the appropriate form in the header.
	 */

	public Mgram updateSidebandData(IMessageProtection enc) {

		// Returns a clone whose m_data holds sidebandData's current serialized form in place of
		// the old sideband bytes, with message length, pad and body offset adjusted. Non-subject
		// types, mgrams without sideband data and out-of-range reads all return this unchanged.
		int cursor;
		// only subject based mgrams carry sideband data; otherwise return this
		switch (m_type) {
		case Mgram.NORMAL_TYPE:
		case Mgram.QUEUE_NORMAL_TYPE:
		case Mgram.QUEUE_GET_TYPE:
			try {
				// New mgram object
				Mgram copy = (Mgram) this.clone();
				cursor = m_payload_loc;
				int flags = m_data[cursor++];
				// set the appropriate cursor for the sideband data
				if ((flags & SUBJECT_MASK) != 0) {
					// The value from readString is used as the span of the subject field, moving
					// cursor to the sideband start.
					cursor += ArrayUtil.readString(m_data, cursor);
				}

				// Check for sideband data: if not present return this
				if ((flags & SIDEBAND_MASK) != 0) {
					// This holds the start of the sideband data
					int data_offset = cursor;
					// Length of existing sideband data payload
					int orig_sideband_length = ArrayUtil.readInt(m_data, cursor);
					// Length of new sideband data payload
					byte[] sideband_bytes = sidebandData.toByteArray();
					// The four bytes at the sideband start are taken as the old block's size; an
					// old size of 20 and new size of 32 grow both the data and the message length
					// by 12.
					int new_sideband_length = sideband_bytes.length;
					// Length of new mgram data
					int new_data_length = (m_data.length - m_MessageLenPad)
							+ (new_sideband_length - orig_sideband_length);
					copy.m_MessageLen = m_MessageLen
							+ (new_sideband_length - orig_sideband_length);
					if (copy.isSecure()) {
						int cipherLen = enc.getOutputSize(copy.m_MessageLen);
						copy.m_MessageLenPad = cipherLen - copy.m_MessageLen;
						new_data_length += copy.m_MessageLenPad;
					}
					// Only the pad length is recomputed here; the new array's pad area is left
					// zero.
					byte[] tmp = new byte[new_data_length];
					// copy everything up to the sideband data
					System.arraycopy(m_data, 0, tmp, 0, data_offset);
					// copy the new sideband data
					System.arraycopy(sideband_bytes, 0, tmp, data_offset,
							new_sideband_length);
					// copy everything after the sideband data
					int rest_length = m_data.length - m_MessageLenPad
							- data_offset - orig_sideband_length;
					System
							.arraycopy(m_data, data_offset
									+ orig_sideband_length, tmp, data_offset
									+ new_sideband_length, rest_length);
					// write the new message length value
					ArrayUtil.writeInt(tmp, copy.m_msg_len_loc, copy.m_MessageLen);
					// set the body location 
					if ((flags & BODY_MASK) != 0) {
						// The body follows the new sideband block; the subject and payload offsets
						// precede it and do not change.
						copy.m_body_loc = data_offset + new_sideband_length;
					} else {
						copy.m_body_loc = 0;
					}

					// Now set the payload and return
					copy.m_data = tmp;

					return copy;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				// An index error while rewriting leaves this mgram as the result.
				return this;
			}
		}
		return this;
	}
}
