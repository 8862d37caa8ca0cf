package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.ENonrepudiationFailed;
import progress.message.client.EPrivacyCompromised;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;

/**
 * A message: an optional subject and an optional body. The body is written and read with the
 * java.io.DataOutput/DataInput encodings. Writes append at the end of the body; reads move a
 * separate cursor, which setBody puts at 0 and gotoByte moves. Writes never throw, except
 * writeUTF and writeObject; reading past the end throws EOFException.
 */
public class Message implements IMessage, DataInput, DataOutput, Cloneable
{
    private String subject;

    /**
     * null when there is no body; only the first count bytes are in use.
     */
    private byte[] body;
    private int count;

    /**
     * The read cursor.
     */
    private int pos;

    public Message()
    {
    }

    public Message(String subject)
    {
        this.subject = subject;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public boolean isSubjectSet()
    {
        return subject != null;
    }

    /**
     * The number of body bytes written.
     */
    public int length()
    {
        return count;
    }

    /**
     * The capacity of the body buffer; 0 when there is no body.
     */
    public int cap()
    {
        return body == null ? 0 : body.length;
    }

    public int countUnread()
    {
        return count - pos;
    }

    /**
     * @return the body, or null when there is none
     */
    public byte[] getBody() throws EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
    {
        // Trimmed to count so the returned array holds exactly length() bytes. The trimmed array
        // is full, so any later write copies it to a new one.
        if (body != null && body.length != count)
            body = Arrays.copyOf(body, count);
        return body;
    }

    /**
     * Replaces the body (null removes it) and moves the read cursor to its start. The array is
     * kept, not copied; later writes go to a new array.
     */
    public void setBody(byte[] bytes)
    {
        body = bytes;
        // The kept array is full, so the first write after this copies it rather than changing the
        // caller's array.
        count = bytes == null ? 0 : bytes.length;
        pos = 0;
    }

    /**
     * Moves the read cursor to offset n of the body.
     */
    public void gotoByte(int n) throws EGeneralException
    {
        // n == count is allowed: the cursor sits at the end and the next read finds nothing.
        if (n < 0 || n > count)
            throw new EGeneralException("gotoByte(" + n + "): body length is " + count);
        pos = n;
    }

    public Object clone()
    {
        try
        {
            Message copy = (Message)super.clone();
            // Cursor and length are copied as they are; only the array is duplicated, so writes to
            // either copy leave the other's body alone.
            if (body != null)
                copy.body = body.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new EAssertFailure(e.toString(), e);
        }
    }

    //----------------------------------------------------------------
    //   Reading
    //----------------------------------------------------------------

    private void need(int n) throws EOFException
    {
        // count - pos is the unread length; pos stays within 0..count, so it is never negative.
        if (count - pos < n)
            throw new EOFException();
    }

    /**
     * Reads up to len bytes.
     *
     * @return the number of bytes read, or -1 when nothing is left
     */
    public int read(byte[] b, int off, int len)
    {
        // -1 at the end, as InputStream.read does; len 0 with bytes left returns 0.
        if (pos >= count)
            return -1;
        int n = Math.min(len, count - pos);
        System.arraycopy(body, pos, b, off, n);
        pos += n;
        return n;
    }

    public void readFully(byte[] b) throws IOException
    {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException
    {
        need(len);
        System.arraycopy(body, pos, b, off, len);
        pos += len;
    }

    public int skipBytes(int n)
    {
        // Clamped: a negative n skips nothing and no skip passes the end. With 10 bytes unread,
        // skipBytes(15) returns 10.
        int skipped = Math.max(0, Math.min(n, count - pos));
        pos += skipped;
        return skipped;
    }

    public byte readByte() throws IOException
    {
        need(1);
        return body[pos++];
    }

    public boolean readBoolean() throws IOException
    {
        return readByte() != 0;
    }

    public int readUnsignedByte() throws IOException
    {
        return readByte() & 0xFF;
    }

    public short readShort() throws IOException
    {
        need(2);
        short v = ArrayUtil.readShort(body, pos);
        pos += 2;
        return v;
    }

    public int readUnsignedShort() throws IOException
    {
        return readShort() & 0xFFFF;
    }

    public char readChar() throws IOException
    {
        return (char)readShort();
    }

    public int readInt() throws IOException
    {
        // The low half is masked, or its sign would fill the high bits: for 0x0001FFFF the low
        // short is -1, and without the mask the result would be -1.
        return (readShort() << 16) | readUnsignedShort();
    }

    public long readLong() throws IOException
    {
        // Same masking one size up: the second int's sign must not overwrite the first int's 32
        // bits.
        return ((long)readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public float readFloat() throws IOException
    {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException
    {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Reads bytes as characters up to a '\n'; a '\r' is dropped. Returns null at the end.
     */
    public String readLine()
    {
        if (pos >= count)
            return null;
        StringBuffer line = new StringBuffer();
        while (pos < count)
        {
            // Each byte becomes one char 0..255; multi-byte encodings are not decoded. A last line
            // without '\n' is still returned, and every '\r' is dropped, not only one before '\n'.
            char c = (char)(body[pos++] & 0xFF);
            if (c == '\n')
                break;
            if (c != '\r')
                line.append(c);
        }
        return line.toString();
    }

    public String readUTF() throws IOException
    {
        // Reads through this object, so the 2-byte length and the bytes come from the body, and a
        // short body gives EOFException.
        return DataInputStream.readUTF(this);
    }

    /**
     * Reads one Java-serialized object from the read cursor on.
     */
    public Object readObject() throws IOException, ClassNotFoundException
    {
        // An empty remainder throws EOFException before any stream is built.
        need(1);
        ByteArrayInputStream in = new ByteArrayInputStream(body, pos, count - pos);
        Object obj = new ObjectInputStream(in).readObject();
        // Moves the cursor past the bytes the ObjectInputStream took from in, so later reads
        // continue after the object.
        pos = count - in.available();
        return obj;
    }

    //----------------------------------------------------------------
    //   Writing
    //----------------------------------------------------------------

    private void ensure(int n)
    {
        // The first buffer is at least 64 bytes, and growth at least doubles. Example: length 64,
        // count 60, writing 10 gives max(70, 128) = 128.
        if (body == null)
            body = new byte[Math.max(n, 64)];
        else if (count + n > body.length)
            body = Arrays.copyOf(body, Math.max(count + n, body.length * 2));
    }

    public void write(int b)
    {
        ensure(1);
        // Only the low 8 bits of b are kept.
        body[count++] = (byte)b;
    }

    public void write(byte[] b)
    {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len)
    {
        ensure(len);
        System.arraycopy(b, off, body, count, len);
        count += len;
    }

    public void writeBoolean(boolean v)
    {
        write(v ? 1 : 0);
    }

    public void writeByte(int v)
    {
        write(v);
    }

    public void writeShort(int v)
    {
        // High byte first; bits above 16 are dropped by the byte casts in write.
        write(v >>> 8);
        write(v);
    }

    public void writeChar(int v)
    {
        writeShort(v);
    }

    public void writeInt(int v)
    {
        writeShort(v >>> 16);
        writeShort(v);
    }

    public void writeLong(long v)
    {
        writeInt((int)(v >>> 32));
        writeInt((int)v);
    }

    public void writeFloat(float v)
    {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeDouble(double v)
    {
        writeLong(Double.doubleToLongBits(v));
    }

    public void writeBytes(String s)
    {
        // Only the low 8 bits of each char are written; characters above 255 lose their high byte.
        for (int i = 0; i < s.length(); i++)
            write(s.charAt(i));
    }

    public void writeChars(String s)
    {
        for (int i = 0; i < s.length(); i++)
            writeChar(s.charAt(i));
    }

    /**
     * @exception java.io.UTFDataFormatException if the encoded string is longer than 65535 bytes
     */
    public void writeUTF(String s) throws IOException
    {
        // Encoded into a separate buffer first, so an UTFDataFormatException leaves the body
        // unchanged.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(s);
        write(bytes.toByteArray());
    }

    /**
     * Appends obj in Java serialization.
     */
    public void writeObject(Object obj) throws IOException
    {
        // Each call writes its own stream header, which is why readObject opens a new
        // ObjectInputStream per object. A serialization failure appends nothing.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(obj);
        // close flushes the stream's buffered data before the bytes are taken.
        out.close();
        write(bytes.toByteArray());
    }
}
