/*
 * Runs the connect handshake that both a client and a broker use to agree on authentication and a
 * 48-byte master secret. The broker calls connectBroker and the client calls connectClient. Each
 * incoming connect mgram is then passed to handleConnectMgram, whose state field decides which
 * message is expected and which reply is sent, until isDone returns true. Challenge and response
 * payloads are DES-encrypted with an 8-byte key taken from the password user's test pattern, so
 * both ends agree only if they hold the same password. The nonces, certificate bytes, test pattern
 * and master secret are fields shared across calls, so each step relies on values stored by an
 * earlier step. Static helpers build and recognise the hello, redirect and success mgrams and
 * print payloads for debugging.
 */
package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UTFDataFormatException;

import progress.message.client.Credentials;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.crypto.DES;
import progress.message.crypto.MessageDigest;
import progress.message.crypto.SHA;
import progress.message.resources.prMessageFormat;
import progress.message.security.cert.X509Certificate;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.Hex;
import progress.message.util.StringUtil;

public final class ConnectHandshaker extends DebugObject {
  // connect mgram subtypes
  private static final byte CLIENT_HELLO_SUBTYPE = 1;
  private static final byte BROKER_HELLO_SUBTYPE = 2;
  private static final byte CLIENT_ID_SUBTYPE = 3;
  private static final byte CHALLENGE_1_SUBTYPE = 4;
  private static final byte CHALLENGE_2_SUBTYPE = 5;
  private static final byte RESPONSE_SUBTYPE = 6;
  private static final byte SUCCESS_SUBTYPE = 7;
  private static final byte SEC_DISABLED_SUBTYPE = 8;
  private static final byte BROKER_REDIRECTED_SUBTYPE = 9;
  // fields for storing input to object
  private BaseConnection baseConnection;
  private boolean clientMode;
  /**
   * When true this side waits for a Challenge 1 and later verifies the peer's Response. When false
   * but secureMode is true, this side sends Challenge 1 and answers Challenge 2 with a Response.
   * When both are false, Security Disabled is sent.
   */
  private boolean authRequested;
  private boolean secureMode;
  private Sender sender;
  private ProgressPasswordUser passwordUser;
  private String userName;
  private String appId;
  private int keyBits;
  private IUser userRegistry;
  private X509Certificate peerCertificate; // the peer's certificate
  private Object socketCertificate; // whatever Object Socket.getCertificate() returns
  /**
   * Set only by isClientHello, from bit 0 of the hello's options short.
   */
  private boolean loadBalancing = false;
  private String clientData;
  /**
   * Set from a redirect received in stateInitial; it is null when the redirect carried no URL.
   */
  private String newBrokerUrl;
  // state
  private int state = 0;
  /**
   * Sixteen random bytes made by the side that sends Challenge 2; the other side reads them from
   * the first 16 decrypted bytes of Challenge 2.
   */
  private byte[] activeNonce;
  /**
   * Sixteen random bytes made by the side that sends Challenge 1; the receiver recovers them by
   * decrypting with its own test pattern.
   */
  private byte[] passiveNonce;
  /**
   * Made at random by the side that builds the Response and recovered from the first 48 decrypted
   * bytes by the side that verifies it.
   */
  private byte[] masterSecret;
  /**
   * The 8-byte DES key, copied from bytes 6 to 13 of the password user's test pattern. If the two
   * ends derive different keys, decryption yields bytes whose digest check fails.
   */
  private byte[] testPattern;
  /**
   * Serialized socketCertificate, hashed into Challenge 2 so that both ends must serialize equal
   * certificate objects.
   */
  private byte[] certificateBytes;
  private byte[] challenge2Data; // kept to verify the hash
  private byte[] responseData; // kept to verify the response
  // state machine states
  private static final int stateInitial = 0;
  /**
   * connectBroker starts the broker here, expecting a Client Id. stateInitial is the field default
   * before either connect method runs, and only in that state is a redirect accepted.
   */
  private static final int stateChallenge1Sent = 1;
  /**
   * Waiting for Challenge 1 (or Security Disabled), which is answered with Challenge 2.
   */
  private static final int stateChallenge2Wait = 2;
  /**
   * Challenge 1 has been sent; waiting for Challenge 2, which is answered with a Response.
   */
  private static final int stateResponseWait = 3;
  /**
   * Waiting for the peer's Response to verify.
   */
  private static final int stateAuthWait = 4;
  private static final int stateDone = 5;
  // SHA digest length (20) padded to the DES block size
  private static final int paddedDigestLength = 20 + paddingFor(20);
  /**
   * Shared by all instances and incremented only under the class lock in readClientId.
   */
  private static long tmpAppIdCounter;
  /**
   * Flag that is set to true if the client is authenticating using certificate (client does not send its password)
   */
  private boolean userCertAuthenticated = false;

  /**
   *  Constructor.
   */
  public ConnectHandshaker(BaseConnection bc) {
    // The debug name is built only when global debugging is on.
    super(DebugState.GLOBAL_DEBUG_ON ?
          "ConnectHandshaker " + bc : null);

    baseConnection = bc;
    // Captured once here; a user named "AUTHENTICATED" is handled by certificate only when this is
    // non-null.
    peerCertificate = baseConnection.getSocket().getPeerCertificate();
    if (debugEnabled) {
      if (peerCertificate != null) {
        debug("Peer Subject Name is : " + peerCertificate.getSubjectDN());
      }
    }
  }

  // private methods

  // decrypt src[srcOffset .. srcOffset+length-1] and store in dest[destOffset..]
  // length mod 8 must be 0
  private void decryptInto(byte[] src, int srcOffset,
                           byte[] dest, int destOffset,
                           int length) {
    // A new DES instance is keyed from testPattern on every call, so testPattern must already be
    // set by connectClient or readClientId.
    DES cipher = new DES();
    cipher.init(2, testPattern); // 2: decrypt
    cipher.doFinal(src, srcOffset, length, dest, destOffset);
  }

  // encrypt src[srcOffset .. srcOffset+length-1] and store in dest[destOffset..]
  // length mod 8 must be 0
  private void encryptInto(byte[] src, int srcOffset,
                           byte[] dest, int destOffset,
                           int length) {
    DES cipher = new DES();
    cipher.init(1, testPattern); // 1: encrypt
    cipher.doFinal(src, srcOffset, length, dest, destOffset);
  }

  // compares len bytes of b1 from off1 with b2 from off2; out of range counts as unequal
  private boolean bytesEqual(byte[] b1, int off1, byte[] b2, int off2, int len) {
    // Returns true for len 0. An index past either array yields false instead of an exception, so
    // a truncated digest counts as a mismatch.
    try {
      for (int i = 0; i < len; i++) {
        if (b1[i + off1] != b2[i + off2]) {
          return false;
        }
      }
    }
    catch (IndexOutOfBoundsException e) {
      return false;
    }
    return true;
  }

  // public static methods

  public static byte[] buildBrokerHello() {
    // The payload is two bytes, subtype then protocol version; isBrokerHello compares the second
    // byte with the local version.
    byte[] hello = new byte[2];
    hello[0] = BROKER_HELLO_SUBTYPE;
    hello[1] = SessionConfig.SESSION_VER; // protocol version
    return Mgram.buildConnectMgram(hello, 0);
  }

  /**
   *  Builds a Broker Redirected message.
   */
  public static byte[] buildBrokerRedirectedReply(String serializedURL) throws IOException {
    // The payload is the subtype byte, then, only for a non-null URL, a writeUTF string. A
    // one-byte payload is decoded as null by decodeBrokerRedirectedMgram.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write(BROKER_REDIRECTED_SUBTYPE);

    DataOutputStream dout = new DataOutputStream(baos);
    if (serializedURL != null)
      dout.writeUTF(serializedURL);
    dout.flush();

    return Mgram.buildConnectMgram(baos.toByteArray(), 0);
  }

  /**
   *  Builds a Challenge 1 message.
   */
  private byte[] buildChallenge1Mgram() {
    // new passive nonce, encrypted with the test pattern
    passiveNonce = new byte[16];
    // The payload is the subtype plus 16 encrypted bytes, 17 bytes in all; 16 bytes fill exactly
    // two DES blocks.
    ProgressSecureRandom.theSecureRandom().nextBytes(passiveNonce);
    if (debugEnabled) {
      debug("built passive nonce: " + passiveNonce);
    }
    byte[] encryptedNonce = new byte[16 + 1];
    encryptedNonce[0] = CHALLENGE_1_SUBTYPE;
    encryptInto(passiveNonce, 0,
                encryptedNonce, 1, 16);
    return Mgram.buildConnectMgram(encryptedNonce, 0);
  }

  /**
   *  Builds a Challenge 2 message.
   */
  private byte[] buildChallenge2Mgram(Mgram m) throws EMgramFormatError {

    // decrypt the peer's passive nonce with the test pattern
    try {
      // An IndexOutOfBoundsException while reading the 16 bytes after the subtype is reported as a
      // format error.
      passiveNonce = new byte[16];
      decryptInto(m.m_data, m.m_payload_loc + 1,
                  passiveNonce, 0, 16);
    }
    catch (IndexOutOfBoundsException e) {
      throw new EMgramFormatError(prAccessor.getString("STR011"));
    }
    // active nonce, followed by the hash of passive nonce, active nonce and
    // certificate, the entire thing encrypted with the test pattern
    activeNonce = new byte[16];

    ProgressSecureRandom.theSecureRandom().nextBytes(activeNonce);

    // the serialized socket certificate is part of the digest
    try {
      // With the empty fallback the digest matches only if the peer also hashed empty certificate
      // bytes.
      serializeCertificate();
    }
    catch (IOException e) {
      // graceful degradation
      SessionConfig.logln(prMessageFormat.format(prAccessor.getString("STR012"), new Object[] {
        socketCertificate.toString(), e.toString()
      }));
      e.printStackTrace();
      certificateBytes = new byte[0];
    }

    // Layout: nonce at 0..15, the 20-byte SHA digest at 16..35 and zero padding at 36..39.
    challenge2Data = new byte[16 + paddedDigestLength];
    System.arraycopy(activeNonce, 0, challenge2Data, 0, 16);

    // The order is passive nonce, active nonce, certificate; buildResponseMgram recomputes the
    // digest in the same order to verify it.
    MessageDigest md = new SHA();
    md.add(passiveNonce);
    md.add(activeNonce);
    md.add(certificateBytes);
    byte[] hash = md.digest();
    // leave padding as 0s
    System.arraycopy(hash, 0, challenge2Data, 16, hash.length);

    if (debugEnabled) {
      debug("built challenge 2 data: " + Hex.toString(challenge2Data));
    }
    // With 40 data bytes the payload is 41 bytes: the subtype plus the ciphertext.
    byte[] encryptedChallenge2Data = new byte[challenge2Data.length + 1];

    encryptedChallenge2Data[0] = CHALLENGE_2_SUBTYPE;
    encryptInto(challenge2Data, 0,
                encryptedChallenge2Data, 1,
                challenge2Data.length);
    return Mgram.buildConnectMgram(encryptedChallenge2Data, 0);
  }

  /**
   * The two-byte form without the options short that the two-argument overload adds.
   */
  public static byte[] buildClientHello() {
    byte[] hello = new byte[2];
    hello[0] = CLIENT_HELLO_SUBTYPE;
    hello[1] = SessionConfig.SESSION_VER; // protocol version
    return Mgram.buildConnectMgram(hello, 0);
  }

  public static byte[] buildClientHello(boolean loadBalancing,
                         String clientData) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(baos);

    dout.write(CLIENT_HELLO_SUBTYPE);
    dout.write(SessionConfig.SESSION_VER); // protocol version
    // isClientHello reads this short at payload offset 2 and tests bit 0.
    dout.writeShort(loadBalancing ? 1 : 0); // options: bit 0 asks for load balancing
    // isClientHello reads the client data at payload offset 4 when enough bytes follow.
    if (clientData != null)
      dout.writeUTF(clientData);

    dout.flush();
    return Mgram.buildConnectMgram(baos.toByteArray(), 0);
  }

  /**
   * Layout: subtype, user name, application id, each string in writeUTF form; readClientId reads
   * them in the same order.
   */
  private byte[] buildClientIdMgram() throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(baos);
    dout.writeByte(CLIENT_ID_SUBTYPE);
    dout.writeUTF(passwordUser.getName());
    dout.writeUTF(appId);
    return Mgram.buildConnectMgram(baos.toByteArray(), 0);
  }

  /**
   *  Builds a Response message.
   */
  private byte[] buildResponseMgram(Mgram m) throws
    EInauthenticClient, EInauthenticBroker, EMgramFormatError {
    // Without a password user there is no key to check the challenge with.
    if (passwordUser == null) {
      throw new EInauthenticClient();
    }
    try {
      // The ciphertext is everything after the subtype and must be a multiple of 8; a 41-byte
      // payload, for example, gives 40 bytes.
      challenge2Data = new byte[m.m_data.length - m.m_payload_loc - 1];
      if (challenge2Data.length % 8 != 0)
        throw new EMgramFormatError(prAccessor.getString("STR013"));

      decryptInto(m.m_data, m.m_payload_loc + 1,
                  challenge2Data, 0,
                  challenge2Data.length);
      if (debugEnabled) {
        debug("received challenge 2 data: " + Hex.toString(challenge2Data));
      }
      activeNonce = new byte[16];
      System.arraycopy(challenge2Data, 0, activeNonce, 0, 16);

      // the serialized socket certificate is part of the digest
      try {
        serializeCertificate();
      }
      catch (IOException e) {
        // graceful degradation
        SessionConfig.logln(prMessageFormat.format(prAccessor.getString("STR012"), new Object[] {
          socketCertificate.toString(), e.toString()
        }));
        e.printStackTrace();
        certificateBytes = new byte[0];
      }
      // verify the peer's digest
      MessageDigest md = new SHA();
      md.add(passiveNonce);
      md.add(activeNonce);
      md.add(certificateBytes);
      byte[] expectedBytes = md.digest();

      // The peer's digest sits at offset 16 of the decrypted data.
      if (!bytesEqual(challenge2Data, 16, expectedBytes, 0, expectedBytes.length)) {
        throw new EInauthenticClient();
      }

      // Layout: the 48-byte secret at 0..47, the digest at 48..67 and zero padding at 68..71.
      masterSecret = new byte[48];
      ProgressSecureRandom.theSecureRandom().nextBytes(masterSecret);
      responseData = new byte[48 + paddedDigestLength];
      System.arraycopy(masterSecret, 0, responseData, 0, 48);
      // verifyResponse feeds the same two values, active nonce then master secret, into a new SHA.
      md.add(activeNonce);
      md.add(masterSecret);
      byte[] hash = md.digest();

      // leave padding as 0s
      System.arraycopy(hash, 0, responseData, 48, hash.length);

      // The payload is 73 bytes: the subtype plus 72 encrypted bytes.
      byte[] encryptedResponseData = new byte[responseData.length + 1];
      encryptedResponseData[0] = RESPONSE_SUBTYPE;
      encryptInto(responseData, 0,
                  encryptedResponseData, 1,
                  responseData.length);
      return Mgram.buildConnectMgram(encryptedResponseData, 0);
    }
    catch (IndexOutOfBoundsException e) {
      throw new EMgramFormatError(prAccessor.getString("STR013"));
    }
  }

  /**
   *  Builds a Response Without Challenge message.
   */
  private byte[] buildResponseWithoutChallenge() throws
    EInauthenticClient, EInauthenticBroker, EMgramFormatError {
    // Used when the client was authenticated by certificate, so no nonces exist. The digest slot
    // holds the fixed sequence 0, 1, 2, ..., which verifyResponse accepts for the user name
    // "AUTHENTICATED"; the data is still encrypted with the blank-password test pattern.
    try {
      masterSecret = new byte[48];
      ProgressSecureRandom.theSecureRandom().nextBytes(masterSecret);
      responseData = new byte[48 + paddedDigestLength];
      System.arraycopy(masterSecret, 0, responseData, 0, 48);
      SHA md = new SHA();
      byte[] dummyHash = sequenceBytes(md.hash_length());
      // leave padding as 0s
      System.arraycopy(dummyHash, 0, responseData, 48, dummyHash.length);

      byte[] encryptedResponseData = new byte[responseData.length + 1];
      encryptedResponseData[0] = RESPONSE_SUBTYPE;
      encryptInto(responseData, 0,
                  encryptedResponseData, 1,
                  responseData.length);
      return Mgram.buildConnectMgram(encryptedResponseData, 0);
    }
    catch (IndexOutOfBoundsException e) {
      throw new EMgramFormatError(prAccessor.getString("STR013"));
    }
  }

  /**
   *  Builds a Security Disabled message.
   */
  private byte[] buildSecDisabledMgram() {
    // The side waiting for Challenge 1 accepts this one-byte message only when it has no socket
    // certificate.
    byte[] msg = new byte[1];
    msg[0] = SEC_DISABLED_SUBTYPE;
    return Mgram.buildConnectMgram(msg, 0);
  }

  /**
   * Layout: subtype, int key bits, then ConnectData written with the -1 argument;
   * decodeSuccessMgram reads them in the same order.
   */
  public static byte[] buildSuccessMgram(ConnectData cd) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write(SUCCESS_SUBTYPE);

    DataOutputStream dout = new DataOutputStream(baos);
    dout.writeInt(SessionConfig.getKeyBits());
    cd.writeToStream(dout, (short) -1);
    dout.flush();

    return Mgram.buildConnectMgram(baos.toByteArray(), 0);
  }

  /**
   * An out-of-range payload index gives false rather than an exception, so callers can probe any
   * mgram.
   */
  private static boolean hasSubtype(Mgram m, int sst) {
    try {
      return m.m_data[m.m_payload_loc] == sst;
    }
    catch (ArrayIndexOutOfBoundsException e) {
      return false;
    }
  }

  // bytes needed to pad len up to the DES block size of 8
  private static int paddingFor(int len) {
    // For example, 20 % 8 = 4 gives 4, while 16 gives 0.
    int rem = len % 8;
    if (rem > 0) {
      return 8 - rem;
    }
    return 0;
  }

  // public methods

  /**
   *  Called by broker to accept connection handshake from client.
   */
  public void connectBroker(IUser ur,
                            boolean authRequested,
                            boolean secureMode) {
    // The test pattern is not known yet; readClientId sets it once the Client Id names the user.
    userRegistry = ur;
    this.authRequested = authRequested;
    sender = baseConnection.getSender();
    clientMode = false;
    this.secureMode = secureMode;
    // Used both in the challenge digest and in the Security Disabled check.
    socketCertificate = baseConnection.getSocket().getCertificate();
    state = stateChallenge1Sent;
  }

  /**
   *  Called by client to initiate connection handshake with broker.
   */
  public void connectClient(boolean authRequested, boolean secureMode)
    throws IOException {
    Connection connection = (Connection)baseConnection;
    Credentials credentials = connection.getCredentials();
    userName = credentials.getName();
    // The name "AUTHENTICATED" together with a peer certificate selects a blank password;
    // readClientId handles the same name through certificate lookup.
    if ((peerCertificate != null) && userName.equals("AUTHENTICATED")) {
      passwordUser = new ProgressPasswordUser(userName, "");
    }
    else {
      passwordUser = new ProgressPasswordUser(userName, credentials.getPassword());
    }
    appId = connection.getApplicationId();
    this.authRequested = authRequested;
    sender = connection.getSender();
    clientMode = true;
    this.secureMode = secureMode;
    socketCertificate = connection.getSocket().getCertificate();
    testPattern = new byte[8];
    // The same bytes 6 to 13 that readClientId copies, so both ends hold equal keys when the
    // passwords match.
    System.arraycopy(passwordUser.getTestPattern(), 6, testPattern, 0, 8);

    // In any mode the Client Id is sent first
    sender.send(buildClientIdMgram());

    // The certificate case goes straight to stateAuthWait because the peer answers the Client Id
    // with a Response built without a challenge. Secure mode alone makes this side send Challenge
    // 1. With neither, the handshake finishes at once.
    if (authRequested) {
      if ((peerCertificate != null) && userName.equals("AUTHENTICATED")) {
        state = stateAuthWait;
      }
      else {
        state = stateChallenge2Wait;
      }
    }
    else if (secureMode) {
      state = stateResponseWait;
      sender.send(buildChallenge1Mgram());
    }
    else {
      state = stateDone;
      sender.send(buildSecDisabledMgram());
    }
  }

  public String decodeBrokerRedirectedMgram(Mgram m) throws EMgramFormatError {
    // m_MessageLen is read as the payload length including the subtype byte, so a length of 1 or
    // less means no URL was sent.
    if (m.m_MessageLen <= 1) {
      return null;
    }
    else {
      try {
        ByteArrayInputStream bais =
          new ByteArrayInputStream(m.m_data, m.m_payload_loc + 1, m.m_MessageLen - 1);
        DataInputStream din = new DataInputStream(bais);
        return din.readUTF();
      }
      catch (Exception e) {
        throw new EMgramFormatError(prMessageFormat.format(prAccessor.getString("STR008"), new Object[] {
          e.toString()
        }));
      }
    }
  }

  public ConnectData decodeSuccessMgram(Mgram m) throws EMgramFormatError {
    try {
      ByteArrayInputStream bais =
        new ByteArrayInputStream(m.m_data, m.m_payload_loc + 1, m.m_MessageLen - 1);
      DataInputStream din = new DataInputStream(bais);

      // Stored for getKeyBits; any read failure is wrapped as a format error.
      keyBits = din.readInt();
      return ConnectData.getConnectData(din, (short) -1);
    }
    catch (Exception e) {
      throw new EMgramFormatError(
        prMessageFormat.format(prAccessor.getString("STR008"), new Object[] { e.toString() }));
    }
  }

  public String getAppid() {
    return appId;
  }

  public String getClientData() {
    return clientData;
  }

  /**
   * For example, len 4 gives {0, 1, 2, 3}.
   */
  private byte[] sequenceBytes(int len) {
    byte[] result = new byte[len];
    for (int i = 0; i < len; i++) {
      result[i] = (byte)i;
    }
    return result;
  }

  public int getKeyBits() {
    return keyBits;
  }

  /**
   * Null until a Response is built or verified; the internal array itself is returned.
   */
  public byte[] getMasterSecret() {
    return masterSecret;
  }

  public String getNewBrokerURL() {
    return newBrokerUrl;
  }

  public String getUid() {
    return userName;
  }

  public ProgressPasswordUser getUser() {
    return passwordUser;
  }

  public void handleConnectMgram(Mgram m) throws
    EInauthenticClient, EInauthenticBroker, EUnexpectedMgram, EMgramFormatError {
    // Each case checks the subtype with expectSubtype, which throws EUnexpectedMgram for a wrong
    // subtype and EMgramFormatError when the payload has no subtype byte.
    switch (state) {
    case stateInitial:
      // A redirect is recognised only here, before either connect method has moved the state.
      if (hasSubtype(m, BROKER_REDIRECTED_SUBTYPE)) {
        newBrokerUrl = decodeBrokerRedirectedMgram(m);
        state = stateDone;
        break;
      }
      // otherwise falls through and is handled as a Client Id message
    case stateChallenge1Sent:
      expectSubtype(m, CLIENT_ID_SUBTYPE);
      readClientId(m);

      // Same three-way choice as connectClient, made once the client's identity is known.
      if (authRequested) {
        state = stateChallenge2Wait;
      }
      else if (secureMode) {
        // A certificate-authenticated user gets the Response without a challenge, and the
        // handshake ends immediately.
        if (userCertAuthenticated) {
          sender.send(buildResponseWithoutChallenge());
          state = stateDone;
        }
        else {
          state = stateResponseWait;
          sender.send(buildChallenge1Mgram());
        }
      }
      else {
        sender.send(buildSecDisabledMgram());
        state = stateDone;
      }
      break;
    case stateChallenge2Wait:
      // Accepting Security Disabled while a socket certificate exists is refused with
      // EInauthenticBroker.
      if (hasSubtype(m, SEC_DISABLED_SUBTYPE)) {
        // security may only be disabled when there is no socket certificate
        if (socketCertificate != null) {
          throw new EInauthenticBroker();
        }
        state = stateDone;
        break;
      }
      expectSubtype(m, CHALLENGE_1_SUBTYPE);
      state = stateAuthWait;
      sender.send(buildChallenge2Mgram(m));
      break;
    case stateResponseWait:
      expectSubtype(m, CHALLENGE_2_SUBTYPE);
      // The Response is built from the Challenge 2 data and the passiveNonce stored when this side
      // sent Challenge 1.
      sender.send(buildResponseMgram(m));
      state = stateDone;
      break;
    case stateAuthWait:
      expectSubtype(m, RESPONSE_SUBTYPE);
      // verifyResponse throws on a mismatch, so stateDone is reached only after a successful
      // check.
      verifyResponse(m);
      state = stateDone;
      break;
    default:
      // Any other state, including stateDone, ends here, so a connect mgram that arrives after
      // completion raises an assertion failure.
      throw new EAssertFailure(
        prMessageFormat
        .format(prAccessor.getString("STR007"), new Object[] {
              Integer.toString(state)
              }
        ));
    }
  }

  /**
   * A mismatch throws with the received version first and the local one second; isClientHello
   * passes them in the opposite order. A missing version byte reports 0x17 as the received value.
   */
  public static boolean isBrokerHello(Mgram m) throws EBrokerVersionMismatch {
    if (hasSubtype(m, BROKER_HELLO_SUBTYPE)) {
      try {
        if (m.m_data[m.m_payload_loc + 1] != SessionConfig.SESSION_VER) {
          throw new EBrokerVersionMismatch(
            m.m_data[m.m_payload_loc + 1], SessionConfig.SESSION_VER);
        }
      }
      catch (ArrayIndexOutOfBoundsException e) {
        throw new EBrokerVersionMismatch(0x17, SessionConfig.SESSION_VER);
      }
      return true;
    }
    return false;
  }

  public static boolean isBrokerRedirectedMgram(Mgram m) {
    return hasSubtype(m, BROKER_REDIRECTED_SUBTYPE);
  }

  public boolean isClientHello(Mgram m) throws
    EBrokerVersionMismatch, EMgramFormatError {
    if (hasSubtype(m, CLIENT_HELLO_SUBTYPE)) {
      try {
        if (m.m_data[m.m_payload_loc + 1] != SessionConfig.SESSION_VER) {
          throw new EBrokerVersionMismatch(
            SessionConfig.SESSION_VER, m.m_data[m.m_payload_loc + 1]);
        }
      }
      catch (ArrayIndexOutOfBoundsException e) {
        throw new EBrokerVersionMismatch(SessionConfig.SESSION_VER, 0x17);
      }
      // we'll read load balancing if it's here and then check available bytes for the
      // optional user data
      if (m.m_data.length - m.m_payload_loc > 2) {
        short loadBalancingOptions = ArrayUtil.readShort(m.m_data, m.m_payload_loc + 2);
        loadBalancing = (loadBalancingOptions & 1) > 0;

        if (m.m_data.length - m.m_payload_loc > 4) {
          try {
            // Malformed UTF in the client data is reported as EMgramFormatError.
            clientData = StringUtil.UTFToString(m.m_data, m.m_payload_loc + 4);
          }
          catch (UTFDataFormatException e) {
            throw new EMgramFormatError(prMessageFormat
                                        .format(prAccessor
                                                .getString("STR184"), new Object[] {
                                                e.toString()
                                                }
                                        ));
          }
        }
      }
      return true;
    }
    return false;
  }

  public static boolean isConnectSuccessMgram(Mgram m) {
    return hasSubtype(m, SUCCESS_SUBTYPE);
  }

  public boolean isDone() {
    return state == stateDone;
  }

  public boolean isLoadBalancingRequested() {
    return loadBalancing;
  }

  /**
   * Debug printers write to System.out; this one does not catch index errors on a short payload.
   */
  public static void printBrokerHelloMgram(Mgram m) {
    System.out.println("Subtype: BROKER_HELLO_SUBTYPE");
    System.out.println("Session Version: " + m.m_data[m.m_payload_loc + 1]);
  }

  public static void printChallenge1Mgram(Mgram m) {
    System.out.println("Subtype: CHALLENGE_1_SUBTYPE");
  }

  public static void printChallenge2Mgram(Mgram m) {
    System.out.println("Subtype: CHALLENGE_2_SUBTYPE");
  }

  public static void printClientHelloMgram(Mgram m) {
    System.out.println("Subtype: CLIENT_HELLO_SUBTYPE");
    System.out.println("Session Version: " + m.m_data[m.m_payload_loc + 1]);
    if (m.m_data.length - m.m_payload_loc > 2) {
      short loadBalancingOptions = ArrayUtil.readShort(m.m_data, m.m_payload_loc + 2);
      System.out.println("Load Balancing: " + ((loadBalancingOptions & 1) > 0 ? "true": "false"));

      if (m.m_data.length - m.m_payload_loc > 4) {
        try {
          System.out.println("Client Data: "
                             + StringUtil.UTFToString(m.m_data, m.m_payload_loc + 4));
        }
        catch (UTFDataFormatException e) {
          System.out.println("EMgramFormatError while decoding client data");
        }
      }
    }
  }

  /**
   * Printing stops silently on an IOException, for example a truncated string.
   */
  public static void printClientIDMgram(Mgram m) {
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(m.m_data,
        m.m_payload_loc + 1, m.m_data.length - m.m_payload_loc - 1);
      DataInputStream din = new DataInputStream(bais);
      System.out.println("Subtype: CLIENT_ID_SUBTYPE");

      System.out.println("User Name: " + din.readUTF());
      System.out.println("Application ID: " + din.readUTF());
    }
    catch (IOException e) {}
  }

  public static void printConnectMgramPayload(Mgram m) {
    // Mgrams that are not of CONNECT_TYPE are ignored; redirect and unknown subtypes print
    // nothing.
    if (m.m_type != Mgram.CONNECT_TYPE) {
      return;
    }
    switch (m.m_data[m.m_payload_loc]) {
    case CLIENT_HELLO_SUBTYPE:
      printClientHelloMgram(m);
      break;
    case BROKER_HELLO_SUBTYPE:
      printBrokerHelloMgram(m);
      break;
    case CLIENT_ID_SUBTYPE:
      printClientIDMgram(m);
      break;
    case CHALLENGE_1_SUBTYPE:
      printChallenge1Mgram(m);
      break;
    case CHALLENGE_2_SUBTYPE:
      printChallenge2Mgram(m);
      break;
    case RESPONSE_SUBTYPE:
      printResponseMgram(m);
      break;
    case SUCCESS_SUBTYPE:
      printSuccessMgram(m);
      break;
    case SEC_DISABLED_SUBTYPE:
      printSecDisabledMgram(m);
      break;
    default:
      break;
    }
  }

  /**
   *  Prints a Response message.
   *
   */
  public static void printResponseMgram(Mgram m) {
    System.out.println("Subtype: RESPONSE_SUBTYPE");
  }

  /**
   *  Prints a Security Disabled message.
   *
   */
  public static void printSecDisabledMgram(Mgram m) {
    System.out.println("Subtype: SEC_DISABLED_SUBTYPE");
  }

  /**
   * Uses the same field order as buildSuccessMgram; a read failure ends printing silently.
   */
  public static void printSuccessMgram(Mgram m) {
    System.out.println("Subtype: SUCCESS_SUBTYPE");
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(m.m_data,
        m.m_payload_loc + 1, m.m_data.length - m.m_payload_loc - 1);
      DataInputStream din = new DataInputStream(bais);
      System.out.println("Key: " + din.readInt());
      ConnectData cd = ConnectData.getConnectData(din, (short) -1);

      System.out.println("Broker Name: " + cd.getBrokerName());
      System.out.println("Cluster Name: " + cd.getCollectiveName());
      System.out.println("Socket ID: " + cd.getSocketId());
    }
    catch (IOException e) {}
  }

  // private methods

  private void readClientId(Mgram m) throws EInauthenticClient, EMgramFormatError {
    try {
      // The application id starts right after the user name, at payload + 1 + lengthUTF(userName).
      userName = StringUtil.UTFToString(m.m_data, m.m_payload_loc + 1);
      appId = StringUtil.UTFToString(m.m_data, m.m_payload_loc + 1
                                     + StringUtil.lengthUTF(userName));

      // temporary app ids get a unique counter value
      if (appId.equals(SessionConfig.REQUEST_TMP_APPID)) {
        synchronized (ConnectHandshaker.class) {
          appId = SessionConfig.TMP_APPID_PREFIX + (tmpAppIdCounter++) + "$";
        }
      }
      else if (appId.equals("$CONNECTION$")) {
        synchronized (ConnectHandshaker.class) {
          appId = SessionConfig.TMP_APPID_PREFIX + (tmpAppIdCounter++) + "$" + appId;
        }
      }
    }
    catch (Exception e) {
      throw new EMgramFormatError(prMessageFormat.format(prAccessor.getString("STR010"), new Object[] {
        e.toString()
      }));
    }

    // Authenticate the client
    if (secureMode) {
      // An ordinary name is looked up in the registry, and an unknown user leaves null, which is
      // rejected below. "AUTHENTICATED" without a peer certificate leaves passwordUser unchanged,
      // so on a fresh broker it stays null and is rejected.
      if (!userName.equals("AUTHENTICATED")) {
        // Authenticate user on password
        passwordUser = userRegistry.getUser(userName);
      }
      else if (peerCertificate != null) {
        // User authenticating with the peer's X509 certificate:
        // the common name of the certificate's subject is the user name
        userName = peerCertificate.getSubjectCommonName();
        // The certificate's common name must exist in the registry.
        if (userRegistry.getUser(userName) == null) {
          throw new EInauthenticClient();
        }
        // ProgressPasswordUser with blank password
        passwordUser = new ProgressPasswordUser(userName, "");
        // set a flag so the challenge-response is skipped
        userCertAuthenticated = true;
      }
    }
    else {
      // For non-secure mode, a dummy password user with blank password
      passwordUser = new ProgressPasswordUser(userName, "");
    }

    // The key comes from the registry user's test pattern, so it matches the client's key only
    // when the passwords agree.
    testPattern = new byte[8];
    if (passwordUser == null) {
      throw new EInauthenticClient();
    }
    else {
      System.arraycopy(passwordUser.getTestPattern(), 6, testPattern, 0, 8);
    }
  }

  // Serializes the socket certificate to a byte array.
  // This byte array will be included in the digest sent to authenticate
  // that both endpoints are using the same certificate.
  private void serializeCertificate() throws IOException {
    // Uses standard Java serialization, so both ends must serialize equal certificate objects to
    // get equal bytes.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    (new ObjectOutputStream(baos)).writeObject(socketCertificate);
    certificateBytes = baos.toByteArray();
  }

  // checks the peer's Response message
  private void verifyResponse(Mgram m) throws
    EInauthenticClient, EInauthenticBroker, EMgramFormatError {
    if (passwordUser == null) {
      throw new EInauthenticClient();
    }
    try {
      // A proper Response gives 72 bytes. A length that is not a multiple of 8, or fewer than 48
      // bytes (arraycopy then throws), is reported as a format error.
      responseData = new byte[m.m_data.length - m.m_payload_loc - 1];
      if (responseData.length % 8 != 0)
        throw new EMgramFormatError(prAccessor.getString("STR016"));

      decryptInto(m.m_data, m.m_payload_loc + 1,
                  responseData, 0,
                  responseData.length);

      masterSecret = new byte[48];
      System.arraycopy(responseData, 0, masterSecret, 0, 48);

      SHA md = new SHA();
      byte[] hash = null;
      byte[] expectedHash = null;

      // The name "AUTHENTICATED" expects the fixed sequence from buildResponseWithoutChallenge;
      // any other name expects the SHA of active nonce and master secret, as built by
      // buildResponseMgram.
      if (userName.equals("AUTHENTICATED")) {
        // certificate-authenticated responses carry a fixed byte sequence instead of a digest
        hash = sequenceBytes(md.hash_length());
        expectedHash = hash;
      }
      else {
        md.add(activeNonce);
        md.add(masterSecret);
        expectedHash = md.digest();
      }

      // A mismatch means the peer did not hold the same key or nonce and raises
      // EInauthenticBroker.
      if (!bytesEqual(expectedHash, 0, responseData,
                      48, expectedHash.length)) {
        throw new EInauthenticBroker();
      }
    }
    catch (IndexOutOfBoundsException e) {
      throw new EMgramFormatError(prAccessor.getString("STR016"));
    }
  }

  /**
   * Shared guard for handleConnectMgram: a missing subtype byte becomes a format error rather than
   * an unexpected-mgram error.
   */
  private static void expectSubtype(Mgram m, int subtype) throws
    EUnexpectedMgram, EMgramFormatError {
    try {
      if (m.m_data[m.m_payload_loc] != subtype) {
        throw new EUnexpectedMgram(m);
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      throw new EMgramFormatError(prAccessor.getString("STR009"));
    }
  }
}
