/*
 * Holds optional metadata for one message and converts it to and from a compact binary record.
 * toByteArray writes a four-byte total length, the kind, a flags short, and then only the fields
 * whose flag bit is set, in a fixed order. deserialize reads that same layout back from an offset
 * in a byte array. It clears every optional field first, so absent fields return to their
 * defaults. Property values go through the typed streams so that their types survive the round
 * trip. serializedLength is set by both directions and reflects whichever ran last.
 */
package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.util.EAssertFailure;
import progress.message.util.TypedInputStream;
import progress.message.util.TypedOutputStream;

public class SidebandData implements Cloneable {
    
    /**
     * Each flag is a distinct power of two, so every optional field has its own bit in the flags
     * short; a record with a type and a timestamp carries flags 1 | 16 = 17.
     */
    static final short TYPE_FLAG = 1;
    static final short BROKER_FLAG = 2;
    static final short CORRELATION_FLAG = 4;
    static final short OWNER_FLAG = 8;
    static final short TIMESTAMP_FLAG = 16;
    static final short ROUTING_FLAG = 32;
    static final short PROPERTIES_FLAG = 64;
    short kind;
    String type = "";
    String correlationId = "";
    String ownerId = "";
    long timestamp;
    /**
     * Unlike the other strings, routing defaults to null, and any non-null value, even an empty
     * one, is written.
     */
    String routing;
    long brokerId;
    long connectionAndLocalId;
    String brokerName = "";
    /**
     * Whether broker identity is written depends on this flag, not on the values, so a zero id
     * with an empty name is still serialized once set.
     */
    boolean brokerSet = false;
    /**
     * Byte count of the record last written or read, including the four-byte length prefix.
     */
    int serializedLength;
    private Hashtable properties;

    public Object clone() {
        try {
            SidebandData copy = (SidebandData) super.clone();
            // Hashtable.clone copies the table but shares its keys and values, so the copy can add
            // or remove properties independently while pointing at the same value objects.
            if (properties != null)
                copy.properties = (Hashtable) properties.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot occur, because the class implements Cloneable.
            throw new EAssertFailure(e.toString(), e);
        }
    }

    /**
     * Returns the length stored in the record's prefix, which toByteArray sets to the whole record
     * including the prefix, so a caller can add it to offset to reach the next record; if the
     * prefix itself cannot be read, it returns 0.
     */
    int deserialize(byte data[], int offset) {
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data, offset, data.length - offset);
        DataInputStream dataIn = new DataInputStream(byteIn);
        TypedInputStream typedIn = new TypedInputStream(dataIn);
        int length = 0;
        try {
            // The result comes from this prefix, not from the number of bytes actually consumed
            // below.
            length = dataIn.readInt();
            // Clears the optional fields so that a flag left unset reads back as its default and
            // not as a value from an earlier record.
            type = "";
            correlationId = "";
            ownerId = "";
            brokerSet = false;
            brokerName = "";
            brokerId = 0;
            connectionAndLocalId = 0;
            timestamp = 0;
            routing = null;
            properties = null;
            // The fields must be read in exactly the order toByteArray writes them (type, broker,
            // correlation, owner, timestamp, routing, properties), or every later field is
            // misread.
            kind = dataIn.readShort();
            short flags = dataIn.readShort();
            if ((flags & TYPE_FLAG) != 0)
                type = dataIn.readUTF();
            if ((flags & BROKER_FLAG) != 0) {
                brokerSet = true;
                brokerName = dataIn.readUTF();
                brokerId = dataIn.readLong();
                connectionAndLocalId = dataIn.readLong();
            }
            if ((flags & CORRELATION_FLAG) != 0)
                correlationId = dataIn.readUTF();
            if ((flags & OWNER_FLAG) != 0)
                ownerId = dataIn.readUTF();
            if ((flags & TIMESTAMP_FLAG) != 0)
                timestamp = dataIn.readLong();
            if ((flags & ROUTING_FLAG) != 0)
                routing = dataIn.readUTF();
            if ((flags & PROPERTIES_FLAG) != 0) {
                int count = dataIn.readInt();
                properties = new Hashtable(count);
                synchronized (properties) {
                    for (int n = 0; n < count; n++)
                        properties.put(dataIn.readUTF(), typedIn.readObject());

                }
            }
        } catch (Exception exception) {
            // After a failure, fields read before the error keep their new values, the rest stay
            // at the cleared defaults, and the prefix length is still returned.
            exception.printStackTrace();
        }
        serializedLength = length;
        return length;
    }

    short getKind() {
        return kind;
    }

    public long getBrokerID() {
        return brokerId;
    }

    public long getConnectionAndLocalID() {
        return connectionAndLocalId;
    }

    public String getCorrelationID() {
        return correlationId;
    }

    /**
     * Creates an empty table on first use and returns the live table, so callers can add entries
     * directly; an empty table is not serialized because the properties flag requires at least one
     * entry.
     */
    public Hashtable getProperties() {
        if (properties == null)
            properties = new Hashtable();
        return properties;
    }

    String getOwnerId() {
        return ownerId;
    }

    public String getRouting() {
        return routing;
    }

    public int getSerializedLength() {
        return serializedLength;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    void setKind(short kind) {
        this.kind = kind;
    }

    void setCorrelationId(String s) {
        correlationId = s;
    }

    /**
     * Marks the broker identity for serialization even when every value is zero or empty.
     */
    void setBrokerIdentity(long brokerId, long connectionAndLocalId, String brokerName) {
        this.brokerId = brokerId;
        this.connectionAndLocalId = connectionAndLocalId;
        this.brokerName = brokerName;
        brokerSet = true;
    }

    /**
     * Stores a copy, so later changes to the caller's table do not reach this record; a null
     * argument throws NullPointerException.
     */
    public void setProperties(Hashtable hashtable) {
        properties = (Hashtable) hashtable.clone();
    }

    void setOwnerId(String s) {
        ownerId = s;
    }

    void setRouting(String s) {
        routing = s;
    }

    void setTimestamp(long l) {
        timestamp = l;
    }

    void setType(String s) {
        type = s;
    }

    /**
     * Writes the record with a zero length first, then overwrites the first four bytes once the
     * full size is known.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        TypedOutputStream typedOut = new TypedOutputStream(dataOut);
        try {
            // placeholder for the total length, patched in below
            dataOut.writeInt(0);
            dataOut.writeShort(kind);
            short flags = 0;
            // Null and empty strings both count as absent and read back as "", so a null type,
            // correlation id or owner id becomes "" after a round trip.
            if (type != null && !type.equals(""))
                flags |= TYPE_FLAG;
            if (brokerSet)
                flags |= BROKER_FLAG;
            if (correlationId != null && !correlationId.equals(""))
                flags |= CORRELATION_FLAG;
            if (ownerId != null && !ownerId.equals(""))
                flags |= OWNER_FLAG;
            // A timestamp of 0 is not written, and it reads back as 0 anyway.
            if (timestamp != 0L)
                flags |= TIMESTAMP_FLAG;
            if (routing != null)
                flags |= ROUTING_FLAG;
            if (properties != null && properties.size() > 0)
                flags |= PROPERTIES_FLAG;
            dataOut.writeShort(flags);
            if ((flags & TYPE_FLAG) != 0)
                dataOut.writeUTF(type);
            if ((flags & BROKER_FLAG) != 0) {
                dataOut.writeUTF(brokerName);
                dataOut.writeLong(brokerId);
                dataOut.writeLong(connectionAndLocalId);
            }
            if ((flags & CORRELATION_FLAG) != 0)
                dataOut.writeUTF(correlationId);
            if ((flags & OWNER_FLAG) != 0)
                dataOut.writeUTF(ownerId);
            if ((flags & TIMESTAMP_FLAG) != 0)
                dataOut.writeLong(timestamp);
            if ((flags & ROUTING_FLAG) != 0)
                dataOut.writeUTF(routing);
            if ((flags & PROPERTIES_FLAG) != 0)
                synchronized (properties) {
                    dataOut.writeInt(properties.size());
                    Enumeration keys = properties.keys();
                    // The keys and elements enumerations walk the same unchanged table in the same
                    // order, so each key written is followed by its own value.
                    for (Enumeration values = properties.elements(); keys.hasMoreElements(); typedOut.writeObject(values.nextElement()))
                        dataOut.writeUTF((String) keys.nextElement());

                }
            byteOut.flush();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // These bytes still begin with the four zero bytes written at the start.
        byte bytes[] = byteOut.toByteArray();
        byteOut = new ByteArrayOutputStream(4);
        dataOut = new DataOutputStream(byteOut);
        try {
            // writeInt gives four big-endian bytes; a record with only kind and flags is 4 + 2 + 2
            // = 8 bytes long, so its prefix becomes 00 00 00 08.
            dataOut.writeInt(bytes.length);
            dataOut.flush();
        } catch (Exception e) {
        }
        System.arraycopy(byteOut.toByteArray(), 0, bytes, 0, 4);
        serializedLength = bytes.length;
        return bytes;
    }
}
