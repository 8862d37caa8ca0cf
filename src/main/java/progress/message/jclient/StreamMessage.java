/*
 * Implements a JMS stream message whose body is a sequence of typed fields held in the envelope's
 * message buffer. The message is in write mode, with outputStream set and inputStream null, or in
 * read mode, the reverse; the constructors, clearBody, reset and clone set or copy that mode. Each
 * read and write first checks the inherited bodyReadOnly flag, then passes one field to the
 * current stream and wraps an IOException in a JMSException. reset must be called between writing
 * and reading, since it rewinds the buffer and opens the input stream.
 */
package progress.message.jclient;

import java.io.EOFException;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.EGeneralException;
import progress.message.util.jclient.StreamMessageInputStream;
import progress.message.util.jclient.StreamMessageOutputStream;
import progress.message.zclient.Envelope;

public class StreamMessage extends Message implements javax.jms.StreamMessage 
{
    /**
     * Reads the body field by field; set only in read mode, by the Envelope constructor, reset and
     * clone, and null in write mode.
     */
    private StreamMessageInputStream inputStream;
    /**
     * Appends typed fields to the body; set only in write mode and null after reset.
     */
    private StreamMessageOutputStream outputStream;


    /**
     * Starts in write mode, with an output stream over the envelope's message buffer and no input
     * stream.
     */
    public StreamMessage() 
    {
        super(STREAM_MESSAGE_TYPE);

        inputStream = null;
        outputStream = new StreamMessageOutputStream(envelope.getMessage());
    }

    /**
     * Wraps a received envelope and opens an input stream over its existing body; no output stream
     * exists in this mode.
     */
    StreamMessage(Envelope aEnv) 
    {
        super (aEnv);
        outputStream = null;
        inputStream = new StreamMessageInputStream(envelope.getMessage());
    }


    /**
     * After the superclass clears the body, drops any input stream and returns to write mode with
     * a new output stream over the envelope's message.
     */
    public void clearBody() 
        throws JMSException 
    {
        super.clearBody();
        inputStream = null;
        outputStream = new StreamMessageOutputStream(envelope.getMessage());       
    }
                      
    /**
     * Gives the copy a fresh stream, in the mode this message is in, over the copy's own body.
     */
    public Object clone()
    {
        StreamMessage newMsg = (StreamMessage)super.clone();
        if (outputStream == null) {
            newMsg.inputStream = new StreamMessageInputStream(newMsg.envelope.getMessage());
        } else {
            newMsg.outputStream = new StreamMessageOutputStream(newMsg.envelope.getMessage());
        }
        return newMsg;
    }


    /**
     * Reads the next field as a boolean. Unlike most typed reads, there is no separate
     * EOFException catch here, so an exhausted body arrives as a plain JMSException with the cause
     * linked.
     */
    public boolean readBoolean() 
        throws JMSException 
    {
        // Reads are allowed only while the body is read-only, as after reset; otherwise
        // MessageNotReadableException is thrown before the stream is touched, which also keeps the
        // null inputStream of write mode from being used.
        if (!bodyReadOnly) {
            throw new MessageNotReadableException("");
        }
        try {
            return inputStream.readBoolean();
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    /**
     * Reads the next field as a byte; as in the other typed reads, an exhausted body becomes
     * MessageEOFException carrying the EOFException's message, and any other I/O error becomes a
     * JMSException with an empty message.
     */
    public byte readByte() 
        throws JMSException 
    {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException("");
        }
        try {
            return inputStream.readByte();
        } catch(EOFException ex) {
            JMSException tmp = new MessageEOFException(ex.getMessage());
            tmp.setLinkedException(ex);
            throw tmp;
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    /**
     * Fills value from the next bytes field and returns the stream's count; as in readBoolean, an
     * EOFException is not told apart from other I/O errors.
     */
    public int readBytes(byte[] value) 
        throws JMSException 
    {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException("");
        }
        try {
            return inputStream.readBytes(value);
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    public char readChar() 
        throws JMSException 
    {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException("");
        }
        try {
            return inputStream.readChar();
        } catch(EOFException ex) {
            JMSException tmp = new MessageEOFException(ex.getMessage());
            tmp.setLinkedException(ex);
            throw tmp;
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    public double readDouble() 
        throws JMSException 
    {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException("");
        }
        try {
            return inputStream.readDouble();
        } catch(EOFException ex) {
            JMSException tmp = new MessageEOFException(ex.getMessage());
            tmp.setLinkedException(ex);
            throw tmp;
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    public float readFloat() 
        throws JMSException 
    {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException("");
        }
        try {
            return inputStream.readFloat();
        } catch(EOFException ex) {
            JMSException tmp = new MessageEOFException(ex.getMessage());
            tmp.setLinkedException(ex);
            throw tmp;
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    public int readInt() 
        throws JMSException 
    {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException("");
        }
        try {
            return inputStream.readInt();
        } catch(EOFException ex) {
            JMSException tmp = new MessageEOFException(ex.getMessage());
            tmp.setLinkedException(ex);
            throw tmp;
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    public long readLong() 
        throws JMSException 
    {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException("");
        }
        try {
            return inputStream.readLong();
        } catch(EOFException ex) {
            JMSException tmp = new MessageEOFException(ex.getMessage());
            tmp.setLinkedException(ex);
            throw tmp;
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    /**
     * Reads the next field whatever its type, with the same read-only check and exception mapping
     * as the typed reads.
     */
    public Object readObject() 
        throws JMSException 
    {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException("");
        }
        try {
            return inputStream.readObject();
        } catch(EOFException ex) {
            JMSException tmp = new MessageEOFException(ex.getMessage());
            tmp.setLinkedException(ex);
            throw tmp;
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    public short readShort() 
        throws JMSException 
    {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException("");
        }
        try {
            return inputStream.readShort();
        } catch(EOFException ex) {
            JMSException tmp = new MessageEOFException(ex.getMessage());
            tmp.setLinkedException(ex);
            throw tmp;
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    public String readString() 
        throws JMSException 
    {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException("");
        }
        try {
            return inputStream.readString();
        } catch(EOFException ex) {
            JMSException tmp = new MessageEOFException(ex.getMessage());
            tmp.setLinkedException(ex);
            throw tmp;
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    /**
     * Switches to read mode: marks body and properties read-only, drops the writer, rewinds the
     * buffer to its first byte and opens a new input stream, so reading starts at the first field.
     * Calling it again in read mode restarts reading from the start.
     */
    public void reset() 
        throws JMSException 
    {
        bodyReadOnly = true;
        propertiesReadOnly = true;
        outputStream = null;
        try {
            // The rewind is skipped for a zero-capacity buffer, so an empty body goes straight to
            // opening the input stream.
            if (envelope.getMessage().cap() != 0) {
                envelope.getMessage().gotoByte(0);
            }
        } catch (EGeneralException ex) {
            // These errors keep only their message text; unlike the read and write methods, the
            // cause is not linked.
            throw new JMSException(ex.getMessage());
        } catch (IOException ex) {
            throw new JMSException(ex.getMessage());
        }

        // Opened after the rewind, over the same message buffer the writer filled.
        inputStream = new StreamMessageInputStream(envelope.getMessage());
    }


    /**
     * Appends a boolean field. All writes follow one pattern: fail with
     * MessageNotWriteableException when the body is read-only, else delegate to outputStream and
     * wrap an IOException in a JMSException with the cause linked.
     */
    public void writeBoolean(boolean value) 
        throws JMSException 
    {
        // After reset outputStream is null, so this check must stay ahead of the stream call in
        // every write method.
        if (bodyReadOnly) {
            throw new MessageNotWriteableException("");
        }
        try {
            outputStream.writeBoolean(value);
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    public void writeByte(byte value) 
        throws JMSException 
    {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException("");
        }
        try {
            outputStream.writeByte(value);
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    /**
     * Null goes through writeObject(null) instead of the stream's bytes writer, passing the
     * read-only check again there; any non-null array, including an empty one, is handed to the
     * stream whole.
     */
    public void writeBytes(byte[] value) 
        throws JMSException 
    {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException("");
        }
        try {
            if (value != null) {
                outputStream.writeBytes(value);
            }
            else {
                writeObject(value);

            }
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    /**
     * Writes only the slice that starts at offset and spans length bytes as one field; for example
     * offset 2 and length 3 on a ten-byte array takes the elements at indexes 2, 3 and 4.
     */
    public void writeBytes(byte[] value, int offset, int length) 
        throws JMSException 
    {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException("");
        }
        try {
            // A null array is written as writeObject(value), a null field; a zero length writes
            // an empty byte array field, as writeBytes does for an empty array.
            if (value != null) {
                outputStream.writeBytes(value, offset, length);
            }
            else {
                writeObject(value);
            }
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    public void writeChar(char value) 
        throws JMSException 
    {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException("");
        }
        try {
            outputStream.writeChar(value);
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    public void writeDouble(double value) 
        throws JMSException 
    {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException("");
        }
        try {
            outputStream.writeDouble(value);
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    public void writeFloat(float value) 
        throws JMSException 
    {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException("");
        }
        try {
            outputStream.writeFloat(value);
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    public void writeInt(int value) 
        throws JMSException 
    {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException("");
        }
        try {
            outputStream.writeInt(value);
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    public void writeLong(long value) 
        throws JMSException 
    {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException("");
        }
        try {
            outputStream.writeLong(value);
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    /**
     * Hands any value, including the null that writeBytes and writeString forward, to the stream
     * as one field after its own read-only check.
     */
    public void writeObject(Object value) 
        throws JMSException 
    {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException("");
        }
        try {
            outputStream.writeObject(value);
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    public void writeShort(short value) 
        throws JMSException 
    {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException("");
        }
        try {
            outputStream.writeShort(value);
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }


    /**
     * A null string is passed to writeObject, as in writeBytes, rather than to the stream's string
     * writer.
     */
    public void writeString(String value) 
        throws JMSException 
    {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException("");
        }
        try {
            if (value != null) {
                outputStream.writeString(value);
            } else {
                writeObject(value);
            }
        } catch(IOException ex) {
            JMSException tmp = new JMSException("");
            tmp.setLinkedException(ex);
            throw tmp;
        }
    }
}
