package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;

/**
 * Implements ContentObjectInputStream
 */
public class ContentObjectInputStream extends ObjectInputStream 
{
	/**
     * ContentObjectInputStream Constructor 
     * @param array = byte array representing an encoded object
     * @param offset = offset into byte array
     * @param length = length to read
     * @param version = version of the "array"
     * @throws IOException
     * @throws StreamCorruptedException
     */
	public ContentObjectInputStream(byte[] array, int offset, int length, short version) throws IOException, StreamCorruptedException
	{
		// The three int arguments follow ByteArrayInputStream, so only length bytes from offset
		// are visible to the object stream.
		this(new ByteArrayInputStream(array, offset, length), version);
	}
	/**
     * ContentObjectInputStream Constructor 
     * @param array = byte array representing an encoded object
     * @param version = version of the "array"
     * @throws IOException
     * @throws StreamCorruptedException
     */
	public ContentObjectInputStream(byte[] array, short version) throws IOException, StreamCorruptedException
	{
		// The whole array is read; the version is kept alongside and is not checked here.
		this(new ByteArrayInputStream(array), version);
	}
	/**
     * Reads the given content object from this stream
     * @param obj = ContentObject to read
     * @throws IOException
     */
	public final void readContentObject(IContentObject obj) throws IOException {	
		// The object drives its own decoding and may call getReceivedVersion on this stream.
		obj.readFromStream(this);
	}
	private ContentObjectInputStream(ByteArrayInputStream data_stream, short version) throws IOException, StreamCorruptedException {
		// ObjectInputStream reads the stream header here, so a buffer that does not start with a
		// valid header fails in the constructor with StreamCorruptedException.
		super(data_stream);
		// Kept only so content objects can branch on the version of the data they decode.
		receivedVersion = version;
	}
	/**
     * Gets the version 
     * @return short
     */
	public short getReceivedVersion() {
		return receivedVersion;
	}
	private short receivedVersion;
}
