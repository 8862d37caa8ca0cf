/*
 * Carries a client's identity and security settings in two wire forms. readFromStream and
 * writeToStream move the full record in one fixed order: the user and application ids, the client
 * id, the length-prefixed directed address, the parent id and three flags. serialize and
 * unserialize move only the two ids plus the legacy and anonymous flags, and length sizes that
 * short form. The principal and both keys are never written by either form, so they exist only in
 * the local object. setAppid and setUidAppid keep clientId derived from the ids, while the full
 * constructor takes clientId as given.
 */
package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.util.EAssertFailure;
import progress.message.util.StringUtil;

public final class ClientSecurityContext implements Cloneable
    {
    /**
     * Leaves every field at its default so the static readers can fill it in from a stream.
     */
    protected ClientSecurityContext() { }

    public ClientSecurityContext(Principal p,   // the security principal
                                 String uid,    // user id
                                 String appId,  // application id
                                 long clientId, // client id
                                 boolean securityEnabled,// tells whether auth is used
                                 boolean qopSecurityEnabled, // tells whether QoP is used
                                 byte[] digestKey, // key used to get digest 
                                 byte[] sessionKey,   // session key used to encrypt
                                 long parentId)       // parent conn id

        {
        m_principal       = p;
        this.uid          = uid;
        this.appid        = appId;
        this.clientId     = clientId;
        this.securityEnabled = securityEnabled;
        this.qopSecurityEnabled = qopSecurityEnabled;
        this.digestKey    = digestKey;
        this.sessionKey      = sessionKey;
        this.parentId       = parentId;
        }


  
    /**
     * Object.clone copies fields shallowly, so the clone shares the principal and the key and
     * address arrays with this object; writing into one of those arrays is seen by both copies.
     */
    public Object clone()
        {
        try
            {
            return super.clone();
            }
        catch (CloneNotSupportedException e)
            {
            throw new EAssertFailure(e.toString(), e); // should be impossible
            }
        }


    /**
     * Prints the message to standard output
     */
    void print(String message) { System.out.println(message); }

    public String getAppid()
      {
      return appid;
      }

    public long getClientId()
      {
      return clientId;
      }



    public static ClientSecurityContext getClientSecurityContext(
                DataInput inputStream, short clientProtocol)
            throws IOException
        {
        ClientSecurityContext cscx = new ClientSecurityContext();
        cscx.readFromStream(inputStream, clientProtocol);
        return cscx;
        }

    public byte[] getDigestKey()    {   return digestKey;   }
    public byte[] getDirectedAddr()    { return directedAddr; }
    public String getDirectedAddrString()  { return directedAddrString; }
    public long getParentId()  {return parentId;}
    public byte[] getSessionKey()   { return sessionKey;  }
    public String getUid(){ return uid; }
    public boolean isAnonymous(){ return anonymous; }
    public boolean isQopSecurityEnabled(){ return qopSecurityEnabled; }
    public boolean isSecurityEnabled(){ return securityEnabled; }

    /**
     * Counts the same four items that serialize writes, with one byte for each boolean, because
     * DataOutput.writeBoolean writes one byte.
     */
    public int length()
        {
        return
                StringUtil.lengthUTF(uid) +
                StringUtil.lengthUTF(appid) +
                1 + // legacyFlag
                1; // anonymous
        }

    /**
     * The stream carries no field tags, so the read order must match writeToStream exactly; the
     * principal and keys are left untouched.
     */
    public void readFromStream(DataInput inputStream,
                               short clientProtocol)
            throws IOException
        {
        uid = inputStream.readUTF();
        appid = inputStream.readUTF();
        clientId = inputStream.readLong();
        // The address length arrives as a signed short before the bytes, and readFully then waits
        // for exactly that many bytes or throws EOFException.
        directedAddr = new byte[inputStream.readShort()];
        inputStream.readFully(directedAddr, 0, directedAddr.length);
        directedAddrString = inputStream.readUTF();
        parentId = inputStream.readLong();
        anonymous = inputStream.readBoolean();
        securityEnabled = inputStream.readBoolean();
        qopSecurityEnabled = inputStream.readBoolean();
        }

    /**
     * Only the transient keys are dropped; ids, flags, address and parent id are kept.
     */
    public void reset()
        {
        sessionKey = null;
        digestKey    = null;
        }

    public void serialize(DataOutput o) throws IOException
        {
        o.writeUTF(uid);
        o.writeUTF(appid);
        o.writeBoolean(legacyFlag);
        o.writeBoolean(anonymous);
        }

    public void setAppid(String appid)
        {
        this.appid = appid;
        // clientId is derived from the current uid and the new appid, so uid must already be set;
        // setUidAppid sets both and derives clientId in one call.
        clientId = SessionConfig.stringToClientId(uid, this.appid);
        }

    public void setDigestKey(byte[] digestKey)
        {
        this.digestKey = digestKey;
        }

    public void setDirectedAddr(byte[] directedAddr)
        {
        this.directedAddr = directedAddr;
        }

    public void setDirectedAddrString(String directedAddrStr)
        {
        this.directedAddrString = directedAddrStr;
        }

    public void setSessionKey(byte[] sessionKey)
        {
        this.sessionKey = sessionKey;
        }

    public void setUidAppid(String uid, String appid)
        {
        this.uid = uid;
        this.appid = appid;
        clientId = SessionConfig.stringToClientId(this.uid, this.appid);
        }

    /**
     * Reads the short form that serialize writes. clientId and parentId stay 0, directedAddr stays
     * null, and the security flags stay false unless they are set afterwards.
     */
    public static ClientSecurityContext unserialize(DataInput i) throws
            IOException
        {
        ClientSecurityContext o = new ClientSecurityContext();
        o.uid = i.readUTF();
        o.appid = i.readUTF();
        o.legacyFlag = i.readBoolean();
        o.anonymous = i.readBoolean();
        return o;
        }

    /**
     * uid, appid, directedAddrString and directedAddr must all be non-null here; writeUTF and
     * directedAddr.length throw NullPointerException otherwise.
     */
    public void writeToStream(DataOutput outputStream,
                              short clientProtocol)
            throws IOException
        {
        outputStream.writeUTF(uid);
        outputStream.writeUTF(appid);
        outputStream.writeLong(clientId);
        outputStream.writeShort(directedAddr.length);
        outputStream.write(directedAddr, 0, directedAddr.length);
        outputStream.writeUTF(directedAddrString);
        outputStream.writeLong(parentId);
        outputStream.writeBoolean(anonymous);
        outputStream.writeBoolean(securityEnabled);
        outputStream.writeBoolean(qopSecurityEnabled);
        }

    /**
     * Java serialization skips transient fields, and the hand-written stream methods in this class
     * never write them either.
     */
    public transient Principal m_principal;
    private String uid;
    private String appid;
    private long clientId;

    private byte[] directedAddr;
    private String directedAddrString;
    private long parentId;

    private boolean legacyFlag = false;
    private boolean anonymous = false;
    private boolean securityEnabled;
    private boolean qopSecurityEnabled;

    /**
     * for security
     */
    private transient byte[]   digestKey;
    private transient byte[]   sessionKey;
    private transient boolean  resetPending = false;

    public static final long NO_PARENT = -1;
    
    private transient boolean disposed = false;

    } /* ClientSecurityContext */
