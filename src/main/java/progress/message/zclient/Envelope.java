package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import progress.message.client.EEnvelopeIsNotRequest;
import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EMessageNotSent;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotImplemented;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.util.EAssertFailure;
import progress.message.util.StringUtil;

public final class Envelope implements Cloneable
{

    /**
     * The body of the message.
     */
    private IMessage message;

    /**
     * If true, additional messages will be emitted when the envelope is
     * released and inspected.
     */
    boolean debugOutput = false;

    /**
     * This fields function is described in Mgram.
     */
    private Label label;

    /**
     * This fields function is described in Mgram.
     */
    private byte qop;

    /**
     * The destination address format.
     */
    private int destAddrFmt;

    /**
     * The actual destination address.
     */
    private byte destAddr[];

    /**
     * If true, the envelope carries a broker identifier and a connection and
     * local identifier.
     */
    private boolean hasMessageId;

    /**
     * Broker identifier field used to provide uniqueness of messages.
     */
    private long brokerId;

    /**
     * Connection and local identifier field used to provide uniqueness of
     * messages.
     */
    private long connectionAndLocalId;

    /**
     * If true, this message carries a guaranteed delivery tracking number.
     */
    private boolean hasGuarantee;

    private long guarTracking;

    /**
     * This fields function is described in Mgram.
     */
    private boolean successor;

    /**
     * This fields function is described in Mgram.
     */
    private int replyType;

    /**
     * This fields function is described in Mgram.
     */
    private int replyToAddrFmt;

    /**
     * This fields function is described in Mgram.
     */
    private byte replyToAddr[];

    /**
     * This fields function is described in Mgram.
     */
    private String replyToAddrString;

    /**
     * If true, then this envelope was sent with transaction information.
     */
    private boolean hasTxn;

    /**
     * If true, this message is not guaranteed to be delivered (best effort).
     */
    private boolean discardable = false;

    /**
     * The related transaction ID.
     */
    private int txnId;

    /**
     * The protection attributes of the request.
     */
    private byte requestProtection;

    /**
     * Is the object still registered with a queue?
     */
    private boolean registered;

    /**
     * The delivery queue that the envelope is associated with.
     */
    private DeliveryQueue owner;

    /**
     * How many references to the envelope that are being handled by
     * application handlers?
     */
    private int handlerCount;

    /**
     * How many guaranteed references to the envelope that are being handled by
     * application handlers?
     */
    private int guarHandlerCount;

    /**
     * Will there be any new handlers?  This is initially false and set to true
     * by <code>noMoreHandlers()</code>.
     */
    private boolean noMoreHandlers;

    /**
     * Have we sent a guaranteed delivery acknowledgement?
     */
    private boolean guarAcked;

    /**
     * Has the memory used by this message been freed?  Prevents releasing the
     * memory twice.
     */
    private boolean memoryFreed;

    /**
     * If true, acknowledgement is explicit and no automatic guaranteed
     * delivery acknowledgement is sent.
     */
    private boolean explicitAck;

    /**
     * Points back to parent (original) envelope.
     */
    private Envelope parent;

    /**
     * Has the subject been dynamically set and is it consistent with the
     * subject, false otherwise?
     */
    public boolean m_subject_ok = true;

    /**
     * The variable part of the message.
     */
    private SidebandData sideband;

    /**
     * <code>PTPType</code> indicates if this message is destined
     * for a Point-to-Point queue, during point-to-point transiting
     */
    private byte ptpType = -1;

    /**
     * 
     * NOTE: this field is NOT sent down the network. It is
     * used for internal caching of the length of this object as
     * the process of calculating length is expensive. This cached
     * value is set on the first call to length().
     * 
     */
    private int cachedLength = -1;

    /**
     * Empty constructor used during unserialization.  The fields are filled in
     * based on the deserialized data.
     */
    Envelope()
    {
    }

    /**
     * <code>Envelope</code> creates an outgoing envelope given a
     * <code>Message</code> to send.
     * 
     * @param message a <code>Message</code> value
     */
    public Envelope(IMessage message)
    {
        this.message = message;
        qop = 0;
    }

    /**
     * <code>Envelope</code> creates an outgoing envelope give a
     * <code>Message</code> to send and a <code>Label</code> value.
     * 
     * @param message a <code>Message</code> value
     * @param label a <code>Label</code> value
     */
    public Envelope(IMessage message, Label label)
    {
        this.message = message;
        this.label = label;
        qop = 0;
    }

    /**
     * This method is called to serialize the envelope into an mgram for
     * transmission to the Broker.
     * 
     * @param sender a <code>DataOutputStream</code> value.
     * @param senderBuffer a <code>SenderBuffer</code> value.  The outer buffer
     *        of bytes to serialize the envelope into.
     * @param connection a <code>Connection</code> value.  The connection that
     *        owns the serialization.
     * @param crypt a <code>IMessageProtection</code> value.
     * @exception IOException if an error occurs.
     */
    public void SenderSerialize(DataOutputStream sender,
                                SenderBuffer senderBuffer,
                                Connection connection,
                                IMessageProtection crypt) throws IOException
    {
        /* access method context for QoS and encryption */
        ClientSecurityContext clientSecCtx = connection.getSecurityContext();
        int temp_end;
        int payload_start;
        int reserved;
        int[] matchVector = null;

        /* Calculate internal QOP flags */
        if (clientSecCtx.isQopSecurityEnabled())
        {
            // For a reply (type 3), the protection is derived from the attributes the request
            // carried rather than looked up from the destination.
            if (replyType == Mgram.RRS_REPLY)
            {
                qop = SecurityLogic.AttribsFromPrivate(
                                                             SecurityLogic.RESPONSE,
                                                             requestProtection);
            }
            else
            {
                // The match vector computed here is kept and reused below when the destination
                // address is written, so it is not computed twice.
                if (destAddr == null)
                {
                    matchVector = SubjectUtil.computeMatchVector(message.getSubject());
                }
                else
                {
                    matchVector = SubjectUtil.convertVarFmtToMatchVector(destAddr,
                                                                         0); // offset
                }
                qop = (byte)connection.getInternalQop(matchVector,
                                                      message.getSubject());
            }
        }

        /* FIPS envelope length */
        int senderInLength = 0;
        if (clientSecCtx.isQopSecurityEnabled())
        {
            senderInLength = senderBuffer.m_count;
        }

        int digest_loc = 0;
        int dataLen;

        /*
         * Other useful stuff
         */
        boolean hasTTE = label != null && label.getExpiration() != null;
        boolean isPersistent = label != null && label.isPersistent();
        int ptpTypeToUse;

        // -1 means no point-to-point type was set through setPtp, so the wire value 2 is used
        // instead.
        if (ptpType == -1)
            ptpTypeToUse = Mgram.NORMAL_TYPE;
        else
            ptpTypeToUse = ptpType;

        //serialize the MGRAM_DATA_HEADER
        sender.writeByte(Mgram.CURR_VERSION); // version

        sender.writeByte(ptpTypeToUse);

        sender.writeByte(label == null ? 0
                                      : label.getPriority());

        /* version byte is now free */
        sender.writeByte(0);

        //write out the "format" word
        sender.writeInt(
                        /* bits 0-7 */(destAddrFmt == Mgram.AF_NONE
                                       ? Mgram.AF_VAR
                                       : destAddrFmt) |
                        /* bits 8-9 */(replyType << 8) |
                        /* bit 10 */((hasGuarantee ? 1 : 0) << 10) |
                        /* bit 11 */((hasTTE ? 1 : 0) << 11) |
                        /* bit 12 */((clientSecCtx.isQopSecurityEnabled() ? 1
                                                                         : 0) << 12)
                        |
                        /* bit 13 */((discardable ? 1 : 0) << 13) |
                        /* bit 14 */((hasMessageId ? 1 : 0) << 14) |
                        /*
                         * bits 15-17
                         */(((label == null ? 7
                                           : label.getRouteLimit()) & 0x07) << 15)
                        |
                        /* bit 18 */((isPersistent ? 1 : 0) << 18) |
                        /* bit 19 */((hasTxn ? 1 : 0) << 19) |
                        /* bit 20 */((successor ? 1 : 0) << 20));

        //write out the TTE field
        if (hasTTE)
            sender.writeLong(label.getExpiration().getTime());
        else
            sender.writeLong(0);

        //write out the channel field
        sender.writeInt(connection.getChannel());

        //write out QoS fields

        if (clientSecCtx.isQopSecurityEnabled())
        {
            sender.writeByte(qop);     /* byte: FIPS140 QOP flags */

            int tmp = crypt.getOutputSize(crypt.getSecretKeyLength());
            sender.writeShort(tmp);       /* unsigned short 2 */
            // The reserved gaps are left in the buffer without going through the stream; the
            // digest gap is filled in later at digest_loc.
            senderBuffer.skip(tmp);       /* reserve space */

            tmp = crypt.getHashSize();
            sender.writeShort(tmp);       /* unsigned short 2 */
            // This offset is remembered so the MAC computed over the payload can be written back
            // into this reserved gap once the payload is complete.
            digest_loc = senderBuffer.m_count;   /* get offset to storage */
            senderBuffer.skip(tmp);       /* reserve space for digest */
        }

        /*
         * Calculate and output the length of the contents of the Envelope's
         * main body.  Because we don't yet know how many bytes that are in the
         * payload, we save the offset of where the length will be written and
         * write it later on.
         */
        //save the before offset so that we can write the correct length once we know
        int pos_len = senderBuffer.m_count;
        // This placeholder must stay a fixed 4 bytes, because the length is written over it later
        // at pos_len.
        sender.writeInt(0); // default to 0 until we know the real length

        payload_start = senderBuffer.m_count;

        if (hasMessageId)
        {
            sender.writeLong(brokerId);
            sender.writeLong(connectionAndLocalId);
        }

        /* Now write the destination address */
        if (destAddr == null)
        {
            if (matchVector == null)
            {
                matchVector = SubjectUtil.computeMatchVector(message.getSubject());
            }
            sender.writeShort(matchVector.length);
            for (int j = 0; j < matchVector.length; j++)
            {
                sender.writeInt(matchVector[j]);
            }
        }
        else
        {
            sender.write(destAddr, 0, destAddr.length);
        }

        // Request envelopes (type 2) carry one byte that packs the reply format in the high nibble
        // and the reply priority in the low nibble. For example, format 3 with priority 4 gives
        // 0x34. This byte is followed by the reply address and the reply string.
        if (replyType == Mgram.RRS_REQUEST)
        {
            int reply_loc = (replyToAddrFmt << 4) |
                    (getLabel().getReplyPriority() & 0x0F);

            sender.writeByte(reply_loc);  /* reply address format + priority */
            sender.write(replyToAddr, 0, replyToAddr.length);
            sender.writeUTF(replyToAddrString);
        }
        // The tracking number goes on the wire as 48 bits: the high 16 bits as a short, then the
        // low 32 bits. Bits above bit 47 are lost.
        if (hasGuarantee)
        {
            // tracking is written as 16 high bits followed by 32 low bits
            sender.writeShort((int)(guarTracking >>> 32));
            sender.writeInt((int)(guarTracking & 0xFFFFFFFFL));
        }

        if (hasTxn)
            sender.writeInt(txnId);

        // Calculate presence bits
        String subject = message.getSubject();
        byte[] bytes = message.getBody();
        // Presence bits: 0x1 marks the subject, 0x2 the body and 0x4 the sideband. The receiver
        // relies on these bits to know which sections follow.
        byte header = 0;
        if (subject != null)
            header |= Mgram.SUBJECT_MASK;
        if (sideband != null)
            header |= Mgram.SIDEBAND_MASK;
        if (bytes != null)
            header |= Mgram.BODY_MASK;

        // write the subject and body presence bits
        sender.writeByte(header);

        // output subject if present
        if (subject != null)
            sender.writeUTF(subject);

        if (sideband != null)
        {
            byte[] varSection = sideband.toByteArray();
            sender.write(varSection, 0, varSection.length);
        }

        // output body if present
        if (bytes != null)
            sender.write(bytes, 0, bytes.length);

        // Calculate the length of the subsection of the mgram
        temp_end = senderBuffer.m_count;
        // The length counts only the bytes after the placeholder int, from the message id through
        // the body, and excludes the header and QoS fields written before it.
        reserved = senderBuffer.m_count - payload_start;  /* contents length */

        // Back-patching works by moving the buffer's write cursor back to the placeholder int,
        // writing the real length, and then restoring the cursor. For example, if the placeholder
        // sat at 40, the payload started at 44 and writing ended at 120, then 76 is written at
        // offset 40 and the cursor returns to 120.
        senderBuffer.m_count = pos_len;
        sender.writeInt(reserved); // write out actual length
        senderBuffer.m_count = temp_end;

        // Complete encryption part of message
        if (clientSecCtx.isQopSecurityEnabled())
        {
            // The length is measured again here because m_count was restored to temp_end, so this
            // equals the payload length computed just above.
            reserved = senderBuffer.m_count - payload_start;  /* contents length */

            dataLen = crypt.getOutputSize(reserved);

            // pad the contents up to the protected output size
            int padding = dataLen - reserved;
            if (padding > 0)
            {
                senderBuffer.wipe(padding);
            }


            //protect the contents of the MGRAM
            if (SecurityLogic.isSKeyDigest(qop))
            {
                byte digestKey[] = clientSecCtx.getDigestKey();

                // The temporary MAC buffer lives inside crypt and is shared, so the MAC and the
                // copy of its result must happen under the same lock.
                synchronized (crypt)
                {
                    crypt.mac(digestKey, 0, digestKey.length,
                              senderBuffer.m_data,
                              payload_start,
                              reserved,
                              crypt.getTempMacBuffer(),
                              0, // offset
                              crypt.getHashSize());
                    // write the digest in a digest space we saved early on...
                    temp_end = senderBuffer.m_count;
                    senderBuffer.m_count = digest_loc;
                    sender.write(crypt.getTempMacBuffer());
                    senderBuffer.m_count = temp_end;
                }
            }
            // Encryption runs after the MAC, so the digest covers the plaintext payload. The whole
            // payload, including the padding, is encrypted in place.
            if (SecurityLogic.isSKeyEncryption(qop))
            {
                //encrypt the body of the mgram
                crypt.encryptWithSessionKey(senderBuffer.m_data,
                                            payload_start,
                                            dataLen);
            }
        }
    }



    /**
     * This method sends the guarantee acknowledge for this message.  This call
     * is ignored unless this envelope has a guaranteed delivery attached to it.
     * 
     * @param connection a <code>Connection</code> value.  The connection that
     *        the message is leaving on.
     * @param collate a <code>boolean</code> value.  If true, acks will be
     *        collated.
     * @param expectAck a <code>boolean</code> value.  If true, the ack is
     *        not sent by this call.
     * @exception ENetworkFailure when the Broker connection is lost.
     * @exception ESecurityPolicyViolation when a security policy is violated.
     * @exception EGeneralException when some other error occurs.
     */
    void acknowledgeGuarantee(Connection connection,
                              boolean collate,
                              boolean expectAck) throws ENetworkFailure,
                                                 ESecurityPolicyViolation,
                                                 EGeneralException
    {
        /* lock onto parent for clones */
        if (parent != null)
        {
            parent.acknowledgeGuarantee(connection, collate, expectAck);
            return;
        }

        /* can only ack to the connection that sent it */
        if (!registered || connection.getOwner() != owner)
            return;

        /* should ack ourselves? */
        boolean should_ack_ourselves = false;
        // guarAcked is tested and set under the lock, so only one caller ever sends the ack. The
        // send itself happens outside the lock.
        synchronized (this)
        {
            should_ack_ourselves = hasGuarantee && guarAcked == false;
            if (should_ack_ourselves)
                guarAcked = true;
        }

        /* If asked to guarantee, do so by sending the guarantee tracking */
        if (should_ack_ourselves && !expectAck)
        {
            if (collate)
                connection.queueGuarAck(this.guarTracking);
            else
                connection.sendGuarAck(this.guarTracking, false, 0);
        }
    }

    /**
     * This method is called to inform the envelope that a consumer will be
     * looking at the data concurrent with the delivery queue thread.
     */
    synchronized void addHandler(boolean guaranteed)
    {
        if (registered)
        {
            ++handlerCount;

            // The guaranteed counter is raised only for guaranteed envelopes, matching the same
            // condition used when a handler finishes.
            if (guaranteed && hasGuarantee)
                ++guarHandlerCount;
        }
    }

    /**
     * This method is called to check the current state of the envelope and
     * decide if the memory can be released.  The method is called after a new
     * handler is added or after a handler is removed.
     * 
     * @return a <code>boolean</code> value.  True if the memory should be
     *         released now.
     */
    private boolean canFreeMemory()
    {
        boolean freemem = (handlerCount == 0) && noMoreHandlers &&
                          !memoryFreed;

        /* if automatic acknowlegement, must also have guar ack*/
        freemem = freemem && (explicitAck || (!hasGuarantee || guarAcked));

        if (freemem)
            memoryFreed = true;
        return freemem;
    }

    /**
     * This method is called to check the current state of the envelope and
     * decide if a guaranteed delivery acknowledge should be sent.  The method
     * is called after a new handler is added or after a handler is removed.
     * 
     * @return a <code>boolean</code> value.
     */
    private boolean shouldSendGuarAck()
    {
        boolean sendAck = (explicitAck == false) && (hasGuarantee) &&
                          (guarHandlerCount == 0) &&
                          (noMoreHandlers && !guarAcked);
        // guarAcked is set here, while still under the caller's lock, so that a later call cannot
        // queue a second ack.
        if (sendAck)
            guarAcked = true;
        return sendAck;
    }

    /**
     * This method resets a partially filled in envelope.
     */
    void reset()
    {
        successor = false;
        hasTxn = false;
        hasGuarantee = false;
        hasMessageId = false;
        replyToAddrFmt = 0;
        destAddrFmt = 0;
        replyToAddr = null;
        destAddr = null;
        replyType = 0;
        parent = null;
    }

    /**
     * This method is called to remove all references to the delivery queue
     * <code>owner</code>.
     */
    synchronized void unregister()
    {
        registered = false;
        parent = null;
    }

    /**
     * <code>clone</code> creates a shallow copy of the envelope.
     * 
     * @return an <code>Object</code> value
     */
    @Override
    public Object clone()
    {
        Envelope env = null;
        try
        {
            env = (Envelope)super.clone();
            /* point back to the root */
            if (env.parent == null)
                env.parent = this;
        }
        catch (CloneNotSupportedException e)
        {
            throw new EAssertFailure(e.toString(), e);
        }
        return env;
    }

    /**
     * Ensures that the Envelopes side band data member is non-null.
     */
    private void ensureSideband()
    {
        if (sideband == null)
            sideband = new SidebandData();
    }

    /**
     * <code>deepClone</code> creates a deep copy of this envelope.
     * 
     * @return an <code>Object</code> value
     */
    public Object deepClone()
    {
        Envelope env = null;
        try
        {
            env = (Envelope)super.clone();
            env.message = (IMessage)((Message)message).clone();
            if (label != null)
                env.label = (Label)label.clone();
            if (sideband != null)
                env.sideband = (SidebandData)sideband.clone();
            /* point back to the root */
            if (env.parent == null)
                env.parent = this;
        }
        catch (CloneNotSupportedException e)
        {
            throw new EAssertFailure(e.toString(), e);
        }
        return env;
    }

    /**
     * This method fetches the body type of the message.
     * 
     * @return a <code>short</code> value value
     */
    public short getBodyType()
    {
        ensureSideband();
        return sideband.getKind();
    }

    /**
     * This method returns the brokerID.
     * 
     * @return a <code>long</code> value value
     */
    public long getBrokerID()
    {
        ensureSideband();
        return sideband.getBrokerID();
    }

    /**
     * This method returns the connectionAndLocalID.
     * 
     * @return a <code>long</code> value
     */
    public long getConnectionAndLocalID()
    {
        ensureSideband();
        return sideband.getConnectionAndLocalID();
    }

    /**
     * This method fetches the correllation ID of the message.
     * 
     * @return a <code>String</code> value
     */
    public String getCorrelationID()
    {
        ensureSideband();
        return sideband.getCorrelationID();
    }

    public byte[] getDestAddr()
    {
        return destAddr;
    }

    public int getDestAddrFmt()
    {
        return destAddrFmt;
    }

    public long getGuarTracking()
    {
        return guarTracking;
    }

    /**
     * <code>getId</code> is not implemented.
     * 
     * @return a <code>long</code> value
     * @exception EGeneralException is always thrown.
     * @exception EMessageNotSent never actually occurs.
     */
    public long getId() throws EGeneralException, EMessageNotSent
    {
        throw new ENotImplemented("getId()");
    }

    /**
     * This method returns the label of the message.  The <code>Label</code> may
     * be uninitialized if the envelope was unserialized and did not contain a
     * label.
     * 
     * @return a <code>Label</code> value.  The label will never be
     *         <code>null</code>.
     */
    public Label getLabel()
    {
        if (label == null)
            label = new Label();
        return label;
    }

    /**
     * This method returns the message that comes with an envelope.
     * 
     * @return a <code>Message</code> value
     */
    public Message getMessage()
    {
        return (Message)message;
    }

    /**
     * This method generates the message ID.
     * 
     * @return a <code>String</code> value
     */
    public String getMessageID()
    {
        ensureSideband();

        StringBuffer messageID = new StringBuffer();
        messageID.append(Long.toHexString(sideband.getBrokerID()));
        messageID.append(":");
        messageID.append(Long.toHexString(sideband.getConnectionAndLocalID()));
        messageID.append(":");
        messageID.append(Long.toHexString(sideband.getTimestamp()).toUpperCase());

        return messageID.toString();
    }

    /**
     * This method returns the original message ID for this cloned message.
     * 
     * @return a <code>String</code> value
     */
    public String getOriginalMessageID()
    {
        return parent == null ? getMessageID() : parent.getOriginalMessageID();
    }

    /**
     * This method returns the properties attached to the message.
     * 
     * @return a <code>Hastable</code> value
     */
    public Hashtable getProperties()
    {
        ensureSideband();
        return sideband.getProperties();
    }

    /**
     * This method retrieves the reply address contained in the message
     * 
     * @return a <code>String</code> value
     */
    public String getReplyTo()
    {
        ensureSideband();
        return sideband.getOwnerId();
    }

    public byte[] getReplyToAddr()
    {
        return replyToAddr;
    }

    public int getReplyToAddrFmt()
    {
        return replyToAddrFmt;
    }

    public String getReplyToAddrString()
    {
        return replyToAddrString;
    }

    /**
     * This method returns the tracking number held in the last four bytes of
     * the destination address of a reply.
     * 
     * @return an <code>int</code> value
     * @exception ENoTrackingNum if the envelope holds no tracking number.
     */
    public int getReplyTracking() throws ENoTrackingNum
    {
        if (replyType != Mgram.RRS_REPLY ||
            destAddrFmt != Mgram.AF_VAR ||
            destAddr == null ||
            destAddr.length < 4)
            throw new ENoTrackingNum();
        else
        {
            int dest_loc = destAddr.length - 4;

            // The last four bytes of the destination address are assembled big-endian into the
            // tracking number.
            return ((destAddr[dest_loc++] & 0xFF) << 24) |
                   ((destAddr[dest_loc++] & 0xFF) << 16) |
                   ((destAddr[dest_loc++] & 0xFF) << 8) |
                   (destAddr[dest_loc++] & 0xFF);
        }
    }

    /**
     * This method fetches the routing of the message.
     * 
     * @return a <code>String</code> value
     */
    public String getRouting()
    {
        ensureSideband();
        return sideband.getRouting();
    }

    /**
     * This method fetches the timestamp of the message envelope.
     * 
     * @return a <code>long</code> value
     */
    public long getTimestamp()
    {
        ensureSideband();
        return sideband.getTimestamp();
    }

    /**
     * This method fetches the type of the message.
     * 
     * @return a <code>String</code> value
     */
    public String getType()
    {
        ensureSideband();
        return sideband.getType();
    }

    /**
     * This method function is called whenever a handler is finished with an
     * envelope.  The call is forwarded to the delivery queue's
     * <code>releaseQueued</code> method if this is the last handler with the
     * envelope.
     * 
     * @param guaranteed a <code>boolean</code> value.  Used internally to
     *        determine if an ack should be forwarded.
     */
    void finishHandler(boolean guaranteed)
    {
        handlerDone(guaranteed, false);
    }

    /**
     * This method is called when a handler is done with the envelope.
     * 
     * @param guaranteed a <code>boolean</code> value.
     * @param explicitAck a <code>boolean</code> value.
     */
    public void handlerDone(boolean guaranteed, boolean explicitAck)
    {
        // lock onto parent if there
        if (parent != null)
        {
            parent.handlerDone(guaranteed, explicitAck);
            return;
        }


        //are we registered? If we aren't then just return
        if (!registered)
            return;

        /* decrement counters and determine action */
        boolean sendAck = false;
        boolean freemem = false;
        synchronized (this)
        {
            if (explicitAck)
                this.explicitAck = true;
            --handlerCount;

            // A counter that goes negative is only logged inside the broker; it is not corrected.
            if (handlerCount < 0)
            {
                if (SessionConfig.IN_BROKER)
                {
                    SessionConfig.logln("Negative Handler Count: len= " +
                                        length());
                }
            }
            if (guaranteed && hasGuarantee)
            {
                --guarHandlerCount;
                if (guarHandlerCount < 0)
                {
                    if (SessionConfig.IN_BROKER)
                    {
                        SessionConfig.logln("Negative guarHandler Count: len= " +
                                            length());
                    }
                }

                // should we send guaranteed delivery acknowledgement

                sendAck = shouldSendGuarAck();
            }
            freemem = canFreeMemory();
        }

        /* take action outside of the lock */
        if (sendAck)
        {
            owner.queueGuarAck(guarTracking);
        }
        if (freemem)
        {
            owner.releaseQueued(length(), getLabel().getPriority());
        }
        if (debugOutput && (sendAck || freemem))
        {
            System.out.println("handlerDone " + length()
                                + " m_handlerCount " + handlerCount
                                + " sendAck= " + sendAck
                                + " m_guarHandlerCount " + guarHandlerCount
                                + " freemem= " + freemem
                                + " m_explicitAck= " + this.explicitAck);
        }
    }

    /**
     * This method is called by the unserialize method to carry out common
     * processing between the Broker/client mgram unserialization.  This factors
     * the unserialization method to avoid duplicate code.
     * 
     * @param mgram a <code>Mgram</code> value to unserialize.
     * @param checkQosIntegrity a <code>boolean</code> value
     * @param connection a <code>Connection</code> value
     * @param crypt a <code>IMessageProtection</code> value
     * @return an <code>Envelope</code> value
     * @exception UTFDataFormatException if a UTF conversion fails.
     */
    private static Envelope fromMgram(Mgram mgram,
                                      boolean checkQosIntegrity,
                                      Connection connection,
                                      IMessageProtection crypt) throws UTFDataFormatException,
                                                                ESecurityGeneralException
    {
        Envelope env = new Envelope();
        // getLabel creates the label here, so the parsed envelope always has a non-null label.
        Label label = env.getLabel();


        env.sideband = mgram.getSidebandData();

        if (checkQosIntegrity)
        {
            if (connection == null)
            {
                throw new EAssertFailure("conn == null");
            }

            if (connection.getSecurityContext().isQopSecurityEnabled())
            {
                //if they specify IntegrityTrusted and the
                //message is not secure or signed
                if (!mgram.isSecure())
                {
                    throw new EIntegrityCompromised();
                }
            }
        }

        env.destAddrFmt = mgram.m_daf;
        int len = (mgram.m_sa_loc - mgram.m_da_loc);
        env.destAddr = new byte[len];
        System.arraycopy(mgram.m_data, mgram.m_da_loc,
                         env.destAddr, 0,
                         len);

        //fill the route limit
        label.setRouteLimit(((mgram.m_data[5] & 3) << 1) |
                            ((mgram.m_data[6] & 0x80) >>> 7));

        if (env.hasMessageId = (mgram.m_ID_loc != 0))
        {
            //parse the message id
            int id_loc = mgram.m_ID_loc;

            env.brokerId =
                    ((long)(mgram.m_data[id_loc++] & 0x0FF))
                            << 56;
            env.brokerId |= ((long)(mgram.m_data[id_loc++] & 0x0FF))
                            << 48;
            env.brokerId |= ((long)(mgram.m_data[id_loc++] & 0x0FF))
                            << 40;
            env.brokerId |= ((long)(mgram.m_data[id_loc++] & 0x0FF))
                            << 32;
            env.brokerId |= ((long)(mgram.m_data[id_loc++] & 0x0FF))
                            << 24;
            env.brokerId |= ((long)(mgram.m_data[id_loc++] & 0x0FF))
                            << 16;
            env.brokerId |= ((long)(mgram.m_data[id_loc++] & 0x0FF))
                            << 8;
            env.brokerId |= ((long)(mgram.m_data[id_loc++] & 0x0FF));

            env.connectionAndLocalId = ((long)(mgram.m_data[id_loc++] & 0x0FF))
                                            << 56;
            env.connectionAndLocalId |= ((long)(mgram.m_data[id_loc++] & 0x0FF))
                                             << 48;
            env.connectionAndLocalId |= ((long)(mgram.m_data[id_loc++] & 0x0FF))
                                             << 40;
            env.connectionAndLocalId |= ((long)(mgram.m_data[id_loc++] & 0x0FF))
                                             << 32;
            env.connectionAndLocalId |= ((long)(mgram.m_data[id_loc++] & 0x0FF))
                                             << 24;
            env.connectionAndLocalId |= ((long)(mgram.m_data[id_loc++] & 0x0FF))
                                             << 16;
            env.connectionAndLocalId |= ((long)(mgram.m_data[id_loc++] & 0x0FF))
                                             << 8;
            env.connectionAndLocalId |=
                    ((long)(mgram.m_data[id_loc] & 0x0FF));
        }

        //fill in the guarantee info
        if (env.hasGuarantee = (mgram.m_guar_loc != 0))
        {
            int guar_loc = mgram.m_guar_loc;

            //store the guarantee successor.  No effect if the msg isn't guaranteed
            env.successor = mgram.getSuccessor();

            // This reads back the 48-bit tracking number that SenderSerialize wrote as a 16-bit
            // short followed by a 32-bit int.
            env.guarTracking = ((long)(mgram.m_data[guar_loc++] & 0x0FF)) << 40;
            env.guarTracking |= ((long)(mgram.m_data[guar_loc++] & 0x0FF))
                                     << 32;
            env.guarTracking |= ((long)(mgram.m_data[guar_loc++] & 0x0FF))
                                     << 24;
            env.guarTracking |= ((long)(mgram.m_data[guar_loc++] & 0x0FF))
                                     << 16;
            env.guarTracking |= ((long)(mgram.m_data[guar_loc++] & 0x0FF)) << 8;
            env.guarTracking |= ((long)(mgram.m_data[guar_loc] & 0x0FF));
        }

        //is the message Jms Persistent?
        label.setPersistent(mgram.m_jmsPersistent);

        /*
         * Check for PTP type
         */
        if (mgram.m_type == Mgram.QUEUE_NORMAL_TYPE ||
            mgram.m_type == Mgram.QUEUE_GET_TYPE)
        {
            env.ptpType = mgram.m_type;
        }

        // The reply type is the low two bits of byte 6, which match bits 8-9 of the format word.
        if ((env.replyType = (mgram.m_data[Mgram.RRS_BYTE] & Mgram.RRS_MASK)) ==
            Mgram.RRS_REQUEST)
        {
            // The byte just before the reply address holds the reply format in its high nibble, as
            // written by SenderSerialize.
            env.replyToAddrFmt = ((mgram.m_data[mgram.m_rep_add_loc - 1] & 0xFF) >>> 4);

            len = mgram.m_rep_add_end - mgram.m_rep_add_loc;

            env.replyToAddr = new byte[len];

            System.arraycopy(mgram.m_data, mgram.m_rep_add_loc,
                             env.replyToAddr, 0,
                             len);

            // Unserialize RequestInfo string from mgram
            env.replyToAddrString =
                    StringUtil.UTFToString(mgram.m_data,
                                           mgram.m_rep_string_loc);
            env.requestProtection = mgram.m_RequestProtection;
            label.setReplyPriority((byte)mgram.m_replyPrio);
        }
        else if (env.replyType == Mgram.RRS_REPLY)
        {
            //get the security attributes for the reply
            env.requestProtection = mgram.m_RequestProtection;
        }

        //is there a transaction id
        if (env.hasTxn = (mgram.m_txn_loc != 0))
        {
            int txn_loc = mgram.m_txn_loc;

            env.txnId = ((mgram.m_data[txn_loc++] & 0x0FF))
                         << 24;
            env.txnId |= ((mgram.m_data[txn_loc++] & 0x0FF))
                         << 16;
            env.txnId |= ((mgram.m_data[txn_loc++] & 0x0FF))
                         << 8;
            env.txnId |= ((mgram.m_data[txn_loc] & 0x0FF));
        }

        //if this message has a tte, parse it out
        if (mgram.isTTE())
        {
            label.setExpiration(new Date(mgram.getTTE()));
        }

        //fill in the msg priority
        label.setPriority((byte)mgram.m_prio);

        //fill in discardable
        env.discardable = mgram.isDiscardable();

        //init the message
        Message message = new Message();

        /*
         * SUBJECT
         */
        if (mgram.m_subject_loc != 0)
        {
            //if it was sent over, set it
            message.setSubject(StringUtil.UTFToString(mgram.m_data,
                                                      mgram.m_subject_loc));
        }

        /*
         * BODY
         */
        if (mgram.m_body_loc != 0)
        {
            //get an exact image of the message and save it in the Message
            len = mgram.m_data.length - mgram.m_body_loc -
                  mgram.m_MessageLenPad;
            byte body[] = new byte[len];
            System.arraycopy(mgram.m_data, mgram.m_body_loc,
                             body, 0,
                             len);
            message.setBody(body);
        }

        /*
         * MESSAGE (FINISH)
         */
        env.message = message;

        return env;
    }

    /**
     * This method tests to see if an active guaranteed acknowledge was sent for
     * the envelope.
     * 
     * @return a <code>boolean</code> value
     */
    boolean isGuarAcked()
    {
        return parent != null ? parent.isGuarAcked() : guarAcked;
    }

    /**
     * This method call is used to test if the envelope is discardable (no
     * guarantee of delivery).
     * 
     * @return a <code>boolean</code> value
     */
    public boolean isDiscardable()
    {
        return this.discardable;
    }

    /**
     * This method tests if the envelope carries a guaranteed delivery
     * tracking.
     * 
     * @return a <code>boolean</code> value
     */
    boolean hasGuarantee()
    {
        return this.hasGuarantee;
    }

    /**
     * This method tests if the contained message is a PtP message
     * 
     * @return boolean value
     */
    public boolean isQueueMessage()
    {
        return (ptpType == Mgram.QUEUE_NORMAL_TYPE);
    }

    /**
     * This method tests if this envelope contains a reply
     * 
     * @return a <code>boolean</code> value
     */
    public boolean isReply()
    {
        return (replyType == Mgram.RRS_REPLY);
    }

    /**
     * This method function tests if the message envelope contains a request.
     * 
     * @return a <code>boolean</code> value
     */
    public boolean isRequest()
    {
        return (replyType == Mgram.RRS_REQUEST);
    }

    /**
     * This method tests if the message is considered a "successor" for
     * transaction processing..
     * 
     * @return a <code>boolean</code> value
     */
    public boolean isSuccessor()
    {
        return successor;
    }

    /**
     * This method calculates the length of the envelope.
     * 
     * @return an <code>int</code> value
     */
    public int length()
    {
        if (cachedLength == -1)
        {
            // The length is computed once and cached. Changes made to the message or addresses
            // afterwards are not reflected.
            cachedLength = (message == null ? 0 : message.length()) +
                    (label == null ? 0 : Label.length()) +
                    (destAddr == null ? 0 : destAddr.length) +
                    (replyToAddr == null ? 0 : replyToAddr.length) +
                    1 + // qop
                    4 + // destAddrFmt
                    1 + // hasMessageId
                    8 + // brokerId
                    8 + // connectionAndLocalId
                    1 + // hasGuarantee
                    8 + // guarTracking
                    1 + // successor
                    4 + // replyType
                    4 + // replyToAddrFmt
                    1 + // hasTxn
                    4 + // txnId
                    1 + // requestProtection
                    4 + 1; // further fixed-size fields
        }
        return cachedLength;
    }

    /**
     * This method marks that no more handlers will be added to the envelope.
     */
    void noMoreHandlers()
    {
        // lock onto parent for clones
        if (parent != null)
        {
            parent.noMoreHandlers();
            return;
        }

        // are we registered with an owner?
        if (!registered)
            return;

        /* do work and set action */
        boolean sendAck;
        boolean freemem;
        synchronized (this)
        {
            noMoreHandlers = true;
            sendAck = shouldSendGuarAck();
            freemem = canFreeMemory();
        }

        /* if we should send ack, send complete ack now */
        if (sendAck)
        {
            owner.queueGuarAck(guarTracking);
        }
        if (freemem)
        {
            owner.releaseQueued(length(), getLabel().getPriority());
        }
        if (debugOutput && (sendAck || freemem))
        {
            System.out.println("noMoreHandlers " + length()
                                + " m_handlerCount "
                                + handlerCount
                                + " m_guarHandlerCount "
                                + guarHandlerCount
                                + " sendAck= " + sendAck
                                + " freemem= " + freemem);
        }
    }

    /**
     * This method is called to remove the transaction ID.
     */
    public void removeTxn()
    {
        hasTxn = false;
    }

    /**
     * This method serializes the envelope to a data stream.  The sideband is
     * written whether or not the message has a body.
     * 
     * @param os a <code>DataOutput</code> value
     * @exception IOException if an I/O error occurs.
     */
    public void serialize(DataOutput os) throws IOException
    {
        os.writeByte(qop);

        os.writeInt(destAddrFmt);
        // -1 is the marker for a null array; unserialize treats any negative count as absent.
        if (destAddr == null)
            os.writeInt(-1);
        else
        {
            os.writeInt(destAddr.length);
            os.write(destAddr);
        }

        os.writeBoolean(hasMessageId);
        os.writeLong(brokerId);
        os.writeLong(connectionAndLocalId);

        os.writeBoolean(hasGuarantee);
        os.writeLong(guarTracking);

        os.writeBoolean(successor);

        os.writeInt(replyType);
        os.writeInt(replyToAddrFmt);
        if (replyToAddr == null)
            os.writeInt(-1);
        else
        {
            os.writeInt(replyToAddr.length);
            os.write(replyToAddr);
            os.writeUTF(replyToAddrString);
        }

        os.writeBoolean(hasTxn);
        os.writeInt(txnId);

        /* The FIPS140 encrypt and decrypt methods */
        os.writeByte(requestProtection);

        // write the label
        getLabel().serialize(os);

        // write the message
        String subject = message.getSubject();
        if (subject == null)
            os.writeBoolean(false);
        else
        {
            os.writeBoolean(true);
            os.writeUTF(subject);
        }

        byte[] body = message.getBody();
        if (body == null)
            os.writeBoolean(false);
        else
        {
            os.writeBoolean(true);
            os.writeInt(body.length);
            os.write(body);
        }

        // The sideband length is written with or without a body, as unserialize always reads it.
        if (sideband == null)
            os.writeInt(-1);
        else
        {
            byte[] bodyData = sideband.toByteArray();
            os.writeInt(bodyData.length);
            os.write(bodyData);
        }
    }

    /**
     * This method sets the body type of the message.
     * 
     * @param bodyType a <code>short</code> value
     */
    public void setBodyType(short bodyType)
    {
        ensureSideband();
        sideband.setKind(bodyType);
    }

    /**
     * This method sets the correlation ID of the message.
     * 
     * @param msgID a <code>String</code> value
     */
    public void setCorrelationID(String msgID)
    {
        ensureSideband();
        sideband.setCorrelationId(msgID);
    }

    /**
     * This method sets the destination address and its format.
     * 
     * @param _destAddr a <code>byte[]</code> value
     * @param destAddrFmt an <code>int</code> value
     */
    public void setDestAddr(byte[] _destAddr, int destAddrFmt)
    {
        this.destAddr = _destAddr;
        this.destAddrFmt = destAddrFmt;
    }

    /**
     * This method marks the message as discardable.
     * 
     * @param discardable a <code>boolean</code> value. True indicates that
     *        guaranteed delivery is not required.
     */
    public void setDiscardable(boolean discardable)
    {
        this.discardable = discardable;
    }

    /**
     * This method sets the guaranteed delivery tracking for the message and
     * sets the guarantee flag.
     * 
     * @param guarTracking a <code>long</code> value
     */
    void setGuarTracking(long guarTracking)
    {
        this.hasGuarantee = true;
        this.guarTracking = guarTracking;
    }

    /**
     * This method sets the label on the Envelope.
     * 
     * @param label a <code>Label</code> value
     */
    public void setLabel(Label label)
    {
        this.label = label;
    }

    /**
     * This method function sets the message part of the Envelope.
     * 
     * @param message a <code>Message</code> value
     */
    public void setMessage(IMessage message)
    {
        this.message = message;
    }

    public void setMessageID(long brokerID,
                             long connectionAndLocalID,
                             String brokerName)
    {
        ensureSideband();
        sideband.setBrokerIdentity(brokerID, connectionAndLocalID, brokerName);
    }


    /**
     * This method sets the properties on the message.  This method replaces the
     * properties object.
     * 
     * @param props a <code>Hashtable</code> value
     */
    public void setProperties(Hashtable props)
    {
        ensureSideband();
        sideband.setProperties(props);
    }

    /**
     * <code>SetPtp</code> is called to mark this outgoing message specified
     * as in incoming MGRAM of the specified type.
     * 
     * @param ptp either 13 or 12 to indicate that it is a PTP type
     * @return boolean value
     */
    public boolean setPtp(byte ptp)
    {
        boolean status = true;
        // Only the types 12 and 13 are accepted; any other value leaves ptpType unchanged and
        // returns false.
        if (ptp == Mgram.QUEUE_GET_TYPE
            || ptp == Mgram.QUEUE_NORMAL_TYPE)
        {
            ptpType = ptp;
        }
        else
        {
            status = false;
        }
        return status;
    }

    /**
     * This method sets the information contained in a reply message.
     * 
     * @param requestEnvelope an <code>Envelope</code> value used to derive the
     *        reply address.
     * @exception EEnvelopeIsNotRequest if an attempt to set the reply is made
     *            on a message that can't be replied to.
     */
    public void setReply(Envelope requestEnvelope)
            throws EEnvelopeIsNotRequest
    {
        if (!requestEnvelope.isRequest())
            throw new EEnvelopeIsNotRequest();
        // Reply type 3 marks a reply. It reuses the request's reply address as the destination,
        // and its protection and priority.
        this.replyType = Mgram.RRS_REPLY;

        // set the address info

        destAddrFmt = requestEnvelope.replyToAddrFmt;
        destAddr = requestEnvelope.replyToAddr;
        getMessage().setSubject(requestEnvelope.getReplyToAddrString());
        // set the callee security attributes
        // we use the security attribs associated with the
        //caller to protect the subject and body.
        requestProtection = requestEnvelope.requestProtection;

        //set the priority of the reply message
        //to the value passed in by the requestor
        getLabel().setPriority(requestEnvelope.getLabel().getReplyPriority());
    }

    public void setReplyTo(String replyTo)
    {
        ensureSideband();
        sideband.setOwnerId(replyTo);
    }

    public void setReplyToAddrString(String string)
    {
        this.replyToAddrString = string;
    }

    /**
     * This method sets the envelope to be a request envelope.  The envelope
     * will then create an extra header field that will hold some required
     * information for the reply.
     * 
     * @param tracking an <code>int</code> value
     * @param requestAddr a <code>byte[]</code> value
     * @param requestString a <code>String</code> value
     */
    public void setRequest(int tracking,
                           byte requestAddr[],
                           String requestString)
    {
        replyType = Mgram.RRS_REQUEST;

        replyToAddrFmt = Mgram.AF_VAR;
        // Four extra bytes are reserved at the end for the tracking number, which getReplyTracking
        // reads back big-endian.
        int len = requestAddr.length + 4;
        replyToAddr = new byte[len];
        System.arraycopy(requestAddr, 0,
                         replyToAddr, 0,
                         requestAddr.length);

        replyToAddrString = requestString;

        /* now add in extra header bytes */
        int reply_loc = 10;

        replyToAddr[reply_loc++] = (byte)0x92;
        replyToAddr[reply_loc++] |= (byte)0x88;
        replyToAddr[reply_loc++] |= (byte)0x29;
        replyToAddr[reply_loc++] |= (byte)0x20;

        /* then the 4 tracking bytes at the end */
        int track_loc = requestAddr.length;
        replyToAddr[track_loc++] = (byte)(tracking >>> 24);
        replyToAddr[track_loc++] |= (byte)(tracking >>> 16);
        replyToAddr[track_loc++] |= (byte)(tracking >>> 8);
        replyToAddr[track_loc] |= (byte)tracking;

        /* now fix up length of reply address */
        if (++replyToAddr[1] == 0)
            replyToAddr[0]++;
    }

    /**
     * This method sets the routing field of the message envelope.
     * 
     * @param routing a <code>String</code> value
     */
    public void setRouting(String routing)
    {
        ensureSideband();
        sideband.setRouting(routing);
    }

    /**
     * This method sets a flag indicating if this is a transaction successor
     * message.
     * 
     * @param successor a <code>boolean</code> value
     */
    public void setSuccessor(boolean successor)
    {
        this.successor = successor;
    }

    public void setTimestamp(long timestamp)
    {
        ensureSideband();
        sideband.setTimestamp(timestamp);
    }

    /**
     * This method function is called by the delivery to register the envelope
     * as part of the queue.
     * 
     * @param queue a <code>DeliveryQueue</code> value to register with.
     */
    void register(DeliveryQueue queue)
    {
        registered = true;
        owner = queue;
    }

    /**
     * This method sets the message's transaction ID so that it may be sent over
     * the wire to the broker.
     * 
     * @param txnId an <code>int</code> value
     */
    void setTxn(int txnId)
    {
        this.hasTxn = true;
        this.txnId = txnId;
    }

    /**
     * This method sets the type of the message.
     * 
     * @param msgType a <code>String</code> value
     */
    public void setType(String msgType)
    {
        ensureSideband();
        sideband.setType(msgType);
    }

    //----------------------------------------------------------------
    //
    //   Unserialization methods
    //
    //----------------------------------------------------------------

    /**
     * This method function is used to unserialize an envelope that was
     * serialized to a data stream via the serialize method.
     * 
     * @param is a <code>DataInput</code> value
     * @return an <code>Envelope</code> value
     * @exception IOException if an unserialization error occurs.
     */
    public static Envelope unserialize(DataInput is) throws IOException
    {
        int len;
        Envelope env = new Envelope();

        env.qop = is.readByte();

        env.destAddrFmt = is.readInt();
        len = is.readInt();
        if (len >= 0)
        {
            env.destAddr = readBytes(is, len);
        }


        env.hasMessageId = is.readBoolean();
        env.brokerId = is.readLong();
        env.connectionAndLocalId = is.readLong();

        env.hasGuarantee = is.readBoolean();
        env.guarTracking = is.readLong();

        env.successor = is.readBoolean();

        env.replyType = is.readInt();
        env.replyToAddrFmt = is.readInt();

        len = is.readInt();
        if (len >= 0)
        {
            env.replyToAddr = readBytes(is, len);
            env.replyToAddrString = is.readUTF();
        }

        env.hasTxn = is.readBoolean();
        env.txnId = is.readInt();

        /* The FIPS140 encrypt and decrypt methods */
        env.requestProtection = is.readByte();

        env.label = Label.unserialize(is);

        env.message = new Message();
        if (is.readBoolean())
            ((Message)env.message).setSubject(is.readUTF());
        if (is.readBoolean())
        {
            len = is.readInt();
            byte body[] = readBytes(is, len);
            ((Message)env.message).setBody(body);
        }


        // This int is always read, even when no body flag was set; serialize always writes it.
        len = is.readInt();
        if (len > -1)
        {
            byte[] bodyData = readBytes(is, len);
            env.sideband = new SidebandData();
            env.sideband.deserialize(bodyData, 0);
        }

        return env;
    }

    /**
     * Reads <code>len</code> bytes from the stream, growing the buffer as the
     * data actually arrives.
     */
    private static byte[] readBytes(DataInput is, int len) throws IOException
    {
        // A negative length would make the sizing and copy calls below misbehave, so it is turned
        // into an IOException. Callers that use -1 to mean "absent" check for it before calling.
        if (len < 0)
            throw new IOException("Invalid length: " + len);
        // The first allocation is capped at 64 KiB so a corrupt or hostile length prefix cannot
        // force a huge allocation before any data has arrived. The buffer then doubles only as
        // bytes are actually read, capped at len; for example, len = 200000 gives buffers of
        // 65536, 131072 and then 200000.
        byte[] data = new byte[Math.min(len, 65536)];
        int count = 0;
        while (count < len)
        {
            // The buffer grows only once it is full, so each pass reads exactly the remaining
            // capacity. The loop ends with data.length == len, and the returned array has no
            // slack.
            if (count == data.length)
                data = Arrays.copyOf(data, (int)Math.min((long)len, (long)data.length * 2));
            int n = data.length - count;
            // readFully either fills the whole range or throws EOFException, so a stream shorter
            // than len fails here rather than returning a partly filled array.
            is.readFully(data, count, n);
            count += n;
        }
        return data;
    }

    /**
     * This method is called to unserialize a message.  If an incoming message
     * is unserialized via this method, it's integrity will NOT be checked.
     * 
     * @param mgram a <code>Mgram</code> value.
     * @param unused a <code>Message</code> value.  This is always filled in
     *        correctly now.
     * @param crypt a <code>IMessageProtect</code> value.  The crypotographic
     *        state for the message.
     * @return an <code>Envelope</code> value.  The resulting envelope.
     * @exception UTFDataFormatException if a UTF reading error occurs.
     * @exception ESecurityGeneralException if a general error occurs.
     */
    public static Envelope unserialize(Mgram mgram, Message unused,
                                       IMessageProtection crypt)
            throws UTFDataFormatException, ESecurityGeneralException
    {
        // Integrity is not checked on this path; no connection is passed.
        Envelope env = Envelope.fromMgram(mgram, false, null, crypt);
        return env;
    }

    /**
     * This method is called to unserialize a message.
     * 
     * @param mgram a <code>Mgram</code> value.
     * @param checkIntegrity a <code>boolean</code> value.  If true, the
     *        integrity of the message will be checked.
     * @param connect a <code>Connection</code> value.  The connection that the
     *        Mgram arrved on.
     * @param crypt a <code>IMessageProtect</code> value.  The crypotographic
     *        state for the message.
     * @return an <code>Envelope</code> value.  The resulting envelope.
     * @exception UTFDataFormatException if a UTF reading error occurs.
     * @exception ESecurityGeneralException if a general error occurs.
     */
    public static Envelope unserialize(Mgram mgram,
                                       boolean checkIntegrity,
                                       Connection connect,
                                       IMessageProtection crypt)
            throws UTFDataFormatException, ESecurityGeneralException
    {
        Envelope env = Envelope.fromMgram(mgram, checkIntegrity, connect, crypt);
        return env;
    }
}
