/*
 * Encodes values for StreamMessageInputStream: each write puts a one-byte type code on the
 * DataOutput, then the value in DataOutput's big-endian form. writeObject picks the writer from
 * the value's runtime type, so a value written as an object reads back with its matching code.
 */
package progress.message.util.jclient;

import java.io.DataOutput;
import java.io.IOException;

import javax.jms.MessageFormatException;

public class StreamMessageOutputStream {
    /**
     * These codes must stay equal to StreamMessageInputStream's, because the reader chooses how to
     * decode each value from them.
     */
    static final int TYPE_BOOLEAN = 0;
    static final int TYPE_BYTE    = 1;
    static final int TYPE_SHORT   = 2;
    static final int TYPE_CHAR    = 3;
    static final int TYPE_INT     = 4;
    static final int TYPE_LONG    = 5;
    static final int TYPE_FLOAT   = 6;
    static final int TYPE_DOUBLE  = 7;
    static final int TYPE_STRING  = 8;
    static final int TYPE_BYTES   = 9;
    static final int TYPE_NULL    = 10;

    private DataOutput output = null;

    public StreamMessageOutputStream(DataOutput output) {
        this.output = output;
    }
    
    public void writeBoolean(boolean value)
        throws IOException 
    {
        output.writeByte(TYPE_BOOLEAN);
        output.writeBoolean(value);
    }

    public void writeByte(byte value)
        throws IOException 
    {
        output.writeByte(TYPE_BYTE);
        output.writeByte(value);
    }

    /**
     * The int length prefix tells the reader how many bytes follow; an empty array writes code 9
     * and then length 0.
     */
    public void writeBytes(byte[] value)
        throws IOException 
    {
        output.writeByte(TYPE_BYTES);
        output.writeInt(value.length);
        output.write(value);
    }

    /**
     * Only the len bytes starting at off are sent, and len is the prefix, so the reader sees a
     * value of exactly that size; for off 2 and len 3 on a 10-byte array, bytes 2 to 4 are
     * written.
     */
    public void writeBytes(byte[] value, int off, int len)
        throws IOException 
    {
        output.writeByte(TYPE_BYTES);
        output.writeInt(len);
        output.write(value, off, len);
    }

    public void writeChar(char value)
        throws IOException 
    {
        output.writeByte(TYPE_CHAR);
        output.writeChar(value);
    }

    public void writeDouble(double value)
        throws IOException 
    {
        output.writeByte(TYPE_DOUBLE);
        output.writeDouble(value);
    }

    public void writeFloat(float value)
        throws IOException 
    {
        output.writeByte(TYPE_FLOAT);
        output.writeFloat(value);
    }

    public void writeInt(int value)
        throws IOException 
    {
        output.writeByte(TYPE_INT);
        output.writeInt(value);
    }

    public void writeLong(long value)
        throws IOException 
    {
        output.writeByte(TYPE_LONG);
        output.writeLong(value);
    }

    /**
     * A null value is just the type byte, with no data after it.
     */
    public void writeNull()
        throws IOException 
    {
        output.writeByte(TYPE_NULL);
    }

    /**
     * Maps each supported wrapper, byte array, String or null to its writer; any other type throws
     * MessageFormatException before anything is written.
     */
    public void writeObject(Object value)
        throws IOException, MessageFormatException 
    {
        if (value instanceof Boolean) {
            writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof Byte) {
            writeByte(((Byte) value).byteValue());
        } else if (value instanceof byte[]) {
            writeBytes((byte[]) value);
        } else if (value instanceof Character) {
            writeChar(((Character) value).charValue());
        } else if (value instanceof Double) {
            writeDouble(((Double) value).doubleValue());
        } else if (value instanceof Float) {
            writeFloat(((Float) value).floatValue());
        } else if (value instanceof Integer) {
            writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            writeLong(((Long) value).longValue());
        } else if (value instanceof Short) {
            writeShort(((Short) value).shortValue());
        } else if (value instanceof String) {
            writeString((String) value);
        } else if (value == null) {
            writeNull();
        } else {
            throw new MessageFormatException("");
        }
    }

    public void writeShort(short value)
        throws IOException 
    {
        output.writeByte(TYPE_SHORT);
        output.writeShort(value);
    }

    /**
     * writeUTF stores the string as modified UTF-8 after a two-byte length, so a string that
     * encodes to more than 65535 bytes fails with UTFDataFormatException.
     */
    public void writeString(String value)
        throws IOException 
    {
        output.writeByte(TYPE_STRING);
        output.writeUTF(value);
    }
}
