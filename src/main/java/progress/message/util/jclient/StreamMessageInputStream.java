/*
 * Decodes a typed value stream in which each value is a one-byte type code followed by its data,
 * using the same codes as StreamMessageOutputStream. Each read method peeks at the code and checks
 * whether the requested type accepts it. If so, it clears the peek and reads the data from the
 * DataInput, widening narrower numeric types and parsing strings. If not, a MessageFormatException
 * is thrown with the code still cached, so the caller can retry the same value with another read
 * method without losing a byte.
 */
package progress.message.util.jclient;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

import javax.jms.MessageFormatException;

public class StreamMessageInputStream {
    /**
     * These are the type codes written as the first byte of each value; they must match
     * StreamMessageOutputStream's codes.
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

    /**
     * -1 means no type byte is cached; any other value is the code already consumed from input for
     * the next value.
     */
    private int          peekedType = -1;
    private DataInput    input;
    
    /**
     * The stream starts with nothing peeked, so the first read consumes the first type byte from
     * input.
     */
    public StreamMessageInputStream(DataInput input) {
        this.input = input;
    }

    /**
     * Reset the peeked type back to initialized state
     */
    private void resetPeekedType() {
        peekedType = -1;
    }

    /**
     * Peek at a type in the stream. If has never been done
     * before, use input to fill the peekedType variable.
     * Then the peekedType is returned to the caller.
     *
     * @return the type code
     * @exception IOException if encounters an I/O error
     */
    private int peekType() throws IOException {
        if (peekedType == -1) {
            peekedType = input.readByte();
        }

        return peekedType;
    }

    /**
     * Reads exactly len bytes in chunks of at most 8192, so the buffer grows with the bytes
     * actually received instead of allocating len up front; for len 20000 it reads 8192, 8192 and
     * then 3616. Negative lengths are rejected, and a stream that ends early fails with
     * EOFException from readFully.
     */
    private byte[] readByteArray(int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid byte array length in stream: " + len);
        }
        byte[] chunk = new byte[Math.min(len, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            input.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public boolean readBoolean()
        throws IOException, MessageFormatException 
    {
        switch (peekType()) {
        case TYPE_BOOLEAN:
            resetPeekedType();
	    return input.readBoolean();
        case TYPE_STRING:
            resetPeekedType();
            // Boolean.valueOf yields true only for "true" in any letter case and false for any
            // other text, so a string never fails here.
            return Boolean.valueOf(input.readUTF()).booleanValue();
        default:                
            throw new MessageFormatException("");
        }
    }

    public byte readByte()
        throws IOException, MessageFormatException 
    {
        switch (peekType()) {
        case TYPE_BYTE:
            resetPeekedType();
	    return input.readByte();
        case TYPE_STRING:
            resetPeekedType();
            // Byte.valueOf throws NumberFormatException for text that is not a byte in range; the
            // cached code is already cleared by then, so the string has been consumed.
            return Byte.valueOf(input.readUTF()).byteValue();
        default:                
            throw new MessageFormatException("");
        }
    }

    /**
     * Copies a bytes value into buffer and returns how many bytes were copied; a null value
     * returns 0. Bytes beyond the buffer's length are skipped so the whole value is consumed: for
     * a 10-byte value and a 4-byte buffer, 4 are copied and 6 skipped.
     */
    public int readBytes(byte[] buffer)
        throws IOException, MessageFormatException 
    {
        switch (peekType()) {
        case TYPE_BYTES: {
            resetPeekedType();

            int len = input.readInt();
            if (len < 0) {
                throw new IOException("Invalid byte array length in stream: " + len);
            }
            int consumed = buffer.length > len ? len : buffer.length;
                
            input.readFully(buffer, 0, consumed);
            input.skipBytes(len - consumed);
            return consumed;
        }

        case TYPE_NULL:
            resetPeekedType();
            return 0;

        default:                
            throw new MessageFormatException("");
        }
    }

    public char readChar()
        throws IOException, MessageFormatException 
    {
        switch (peekType()) {
        case TYPE_CHAR:
            resetPeekedType();
            return input.readChar();
            
        case TYPE_STRING: {
            resetPeekedType();
            String s = input.readUTF();
            // An empty string yields char 0; a longer one yields only its first character, so
            // "abc" gives 'a'.
            return s.length() == 0 ? (char) 0 : s.charAt(0);
        }

        default:                
            throw new MessageFormatException("");
        }
    }

    /**
     * Accepts float, double or a parsed string; integer codes such as int are rejected.
     */
    public double readDouble()
        throws IOException, MessageFormatException 
    {
        switch (peekType()) {
        case TYPE_FLOAT:
            resetPeekedType();
	    return new Float(input.readFloat()).doubleValue();
                
        case TYPE_DOUBLE:
            resetPeekedType();
            return input.readDouble();
            
        case TYPE_STRING:
            resetPeekedType();
            return Double.valueOf(input.readUTF()).doubleValue();
            
        default:                
            throw new MessageFormatException("");
        }
    }

    /**
     * Accepts only a float or a parsed string; a double code is rejected rather than narrowed.
     */
    public float readFloat()
        throws IOException, MessageFormatException 
    {
        switch (peekType()) {
        case TYPE_FLOAT:
            resetPeekedType();
            return input.readFloat();
                
        case TYPE_STRING:
            resetPeekedType();
            return Float.valueOf(input.readUTF()).floatValue();
            
        default:                
            throw new MessageFormatException("");
        }
    }

    /**
     * Accepts byte, short and int codes, widened with sign extension, or a string parsed as a
     * decimal int; long, float, char and boolean codes are rejected.
     */
    public int readInt()
        throws IOException, MessageFormatException 
    {
        switch (peekType()) {
        case TYPE_BYTE:
            resetPeekedType();
            return input.readByte();
            
        case TYPE_SHORT:
            resetPeekedType();
            return input.readShort();
            
        case TYPE_INT:
            resetPeekedType();
            return input.readInt();

        case TYPE_STRING:
            resetPeekedType();
            return Integer.valueOf(input.readUTF()).intValue();
            
        default:                
            throw new MessageFormatException("");
        }
    }

    /**
     * Same codes as readInt plus long, and each accepted numeric code widens without loss.
     */
    public long readLong()
        throws IOException, MessageFormatException 
    {
        switch (peekType()) {
        case TYPE_BYTE:
            resetPeekedType();
            return input.readByte();

        case TYPE_SHORT:
            resetPeekedType();
            return input.readShort();
            
        case TYPE_INT:
            resetPeekedType();
            return input.readInt();
            
        case TYPE_LONG:
            resetPeekedType();
            return input.readLong();
            
        case TYPE_STRING:
            resetPeekedType();
            return Long.valueOf(input.readUTF()).longValue();
            
        default:                
            throw new MessageFormatException("");
        }
    }

    /**
     * Returns the value boxed in the wrapper that matches its type code, or a String, a byte array
     * or null. Unlike the typed readers, an unknown code throws IOException and leaves the code
     * cached.
     */
    public Object readObject()
        throws IOException 
    {
        Object ret = null;
	
        switch (peekType()) {
        case TYPE_BOOLEAN:
            resetPeekedType();
            ret = new Boolean(input.readBoolean());
            break;
        case TYPE_BYTE:
            resetPeekedType();
            ret = new Byte(input.readByte());
            break;
        case TYPE_SHORT:
            resetPeekedType();
            ret = new Short(input.readShort());
            break;
        case TYPE_CHAR:
            resetPeekedType();
            ret = new Character(input.readChar());
            break;
        case TYPE_INT:
            resetPeekedType();
            ret = new Integer(input.readInt());
            break;
        case TYPE_LONG:
            resetPeekedType();
            ret = new Long(input.readLong());
            break;
        case TYPE_FLOAT:
            resetPeekedType();
            ret = new Float(input.readFloat());
            break;
        case TYPE_DOUBLE:
            resetPeekedType();
            ret = new Double(input.readDouble());
            break;
        case TYPE_STRING:
            resetPeekedType();
            ret = input.readUTF();
            break;

        case TYPE_NULL:
            resetPeekedType();
            ret = null;
            break;

        case TYPE_BYTES: {
            resetPeekedType();
            // The int length prefix is read here and then checked by readByteArray.
            ret = readByteArray(input.readInt());
            break;
        }
            
        default:                
            throw new IOException("Unexpected type code found in stream");
        }	

        return ret;
    }

    /**
     * Accepts byte and short codes or a parsed string; an int code is rejected.
     */
    public short readShort()
        throws IOException, MessageFormatException 
    {
        switch (peekType()) {
        case TYPE_BYTE:
            resetPeekedType();
            return input.readByte();
            
        case TYPE_SHORT:
            resetPeekedType();
            return input.readShort();
            
        case TYPE_STRING:
            resetPeekedType();
            return Short.valueOf(input.readUTF()).shortValue();
            
        default:                
            throw new MessageFormatException("");
        }
    }

    /**
     * Turns any primitive code into its String.valueOf text and returns null for a null value; a
     * bytes code is rejected.
     */
    public String readString()
        throws IOException, MessageFormatException 
    {        
        switch (peekType()) {
        case TYPE_BOOLEAN:
            resetPeekedType();
            return String.valueOf(input.readBoolean());
        case TYPE_BYTE:
            resetPeekedType();
            return String.valueOf(input.readByte());
        case TYPE_SHORT:
            resetPeekedType();
            return String.valueOf(input.readShort());
        case TYPE_CHAR:
            resetPeekedType();
            return String.valueOf(input.readChar());
        case TYPE_INT:
            resetPeekedType();
            return String.valueOf(input.readInt());
        case TYPE_LONG:
            resetPeekedType();
            return String.valueOf(input.readLong());
        case TYPE_FLOAT:
            resetPeekedType();
            return String.valueOf(input.readFloat());
        case TYPE_DOUBLE:
            resetPeekedType();
            return String.valueOf(input.readDouble());
        case TYPE_STRING:
            resetPeekedType();
            return input.readUTF();

        case TYPE_NULL:
            resetPeekedType();
            return null;

        default:                
            throw new MessageFormatException("");
        }
    }
}
