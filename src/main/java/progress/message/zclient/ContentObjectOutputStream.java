package progress.message.zclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Implements ContentObjectOutputStream
 */
public class ContentObjectOutputStream extends ObjectOutputStream 
{
	/**
     * ContentObjectOutputStream Constructor 
     * @param out - the outputstream
     * @param outVersion - the version
     * @throws IOException
     */
	public ContentObjectOutputStream(ByteArrayOutputStream out, short outVersion) throws IOException {
		// ObjectOutputStream writes its stream header into out at once, so the buffer is never
		// empty after construction.
		super(out);
		requiredVersion = outVersion;
		// The buffer is kept so toByteArray can return what was written without the caller holding
		// the original stream.
		outputBuffer = out;
	}
	/**
     * Returns the required version 
     * @return short
     */
	public short getRequiredVersion() {
		return requiredVersion;
	}
	/**
     * Converts ContentObjectOutputStream to byte array 
     * @return byte array
     * @throws IOException
     */
	public byte[] toByteArray() throws IOException {		
		// Flush first; ObjectOutputStream block-buffers data, and without this the last writes
		// would be missing from the array.
		flush();
		return outputBuffer.toByteArray();
	}
	/**
     * Writes an object to the buffer
     * @param obj = ContentObject to write
     * @throws IOException
     */
	public final void writeContentObject(IContentObject obj) throws IOException {
		// The object writes itself and may consult getRequiredVersion to pick its encoding.
		obj.writeToStream(this);
	}
	private short requiredVersion;
	private ByteArrayOutputStream outputBuffer;
}
