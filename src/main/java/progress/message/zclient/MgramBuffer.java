package progress.message.zclient;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import progress.message.resources.prMessageFormat;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;

/**
 * This class represents a byte array buffer that allows data to be
 * appended to the buffer by calling read.
 */
public class MgramBuffer extends DebugObject
{
  InputStream        stream;   // where we get the data
  byte[]             buffer;   // the bytes we've read

  /**
   * Number of valid bytes at the start of buffer. read appends at this offset.
   */
  int            dataLength;

  // We shrink the buffer only after it has been underused for
  // SHRINK_DELAY consecutive calls to shrink().
  public static final int SHRINK_DELAY = 10;
  private int            shrinkCountdown;

  public MgramBuffer(InputStream stream)
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "MgramBuffer "+stream : null);

    this.stream = stream;
    buffer = new byte[2048];
    shrinkCountdown = SHRINK_DELAY;
  }

  /*
   * Function for converting an int array to a byte array
   */
  public static byte[] IntToByte(int[] data) {
    // Layout is a 2-byte count followed by 4 bytes per int, so 3 ints give 14 bytes. The count is
    // cast to short.
    int numBytes = 2+4*data.length;
    byte[] bytes = new byte[numBytes];

        ArrayUtil.writeShort(bytes,0,(short)data.length);
        for (int i=0;i<data.length;i++)   
            ArrayUtil.writeInt(bytes,2+i*4,data[i]);
     
    return bytes;
  }

  /*
     *      Returns the number of bytes that can be read from
     *      the underlying input stream without blocking.
     * @exception IOException;
     */
  public int available()
    throws IOException
  {
    return stream.available();
  }


  /**
   * Prints a hex dump of the buffer, width bytes per line.
   */
  public static void debugPrintBuffer(byte p_buf[], int start, int len, short width)
  {
    // The prefix is the byte offset from start, printed in hex, not a line count.
    int offset = start;
	int line = 0;
    do
    {
      System.out.print((new StringBuffer(String.valueOf(Integer.toString(line, 16)))).append(": ").toString());
      for(int j = 0; (offset + j) - start < len && j < width; j++)
      {
        System.out.print((new StringBuffer(String.valueOf(Integer.toString(p_buf[offset + j], 16)))).append(" ").toString());
      }
      System.out.println("");
      offset += width;
      line += width;
    } while(offset - start <= len);
  }

  public byte getSecurity()
  {
    return buffer[Mgram.SEC_ATTR_OFF];
  }

  public boolean isSecure()
  {
    // A shorter buffer has not read the security byte yet.
    if (dataLength < Mgram.HEADER_LEN)
    {
        return false;
    }

    return (buffer[Mgram.SECURITY_BYTE] & Mgram.SECURITY_MASK) > 0;
  }

  /**
   * Read data from the stream and append it to the buffer.
   *
   * @param len Number of bytes to read.
   */
  public void read(int len)
    throws IOException
  {
    if (debugEnabled)
       debug("reading " + len + " bytes");

    if (len == 0)
       return;

    int requiredLen = dataLength + len;

	if (requiredLen > buffer.length)
	{
	    // For example, a 2048-byte buffer holding 1000 bytes: reading 3000 makes 4000 required, so
	    // it grows to 4096. Reading 5000 instead makes 6000, which is used as is.
	    int newSize = Math.max(buffer.length << 1, requiredLen); // always at least double
	    byte[] newBuffer = new byte[newSize];
	    System.arraycopy(buffer, 0, newBuffer, 0, dataLength);
	    buffer = newBuffer;
	}

    // read may return fewer bytes than asked. The loop below repeats until requiredLen is reached.
    // A negative count becomes EOFException.
    int nread = stream.read(buffer, dataLength, len);
    if (nread < 0)
       throw new EOFException();

    dataLength += nread;

    // if we don't get all the data we ask for the first time
    // keep trying until we get it all

	while (dataLength < requiredLen)
	{
	    nread = stream.read(buffer, dataLength, requiredLen - dataLength);
	    if (debugEnabled)
	        debug("read " + nread + " bytes");

	    if (nread < 0)
			throw new EOFException();

	    dataLength += nread;
	}

	if (debugEnabled)
	    for (int ii = dataLength - len; ii < dataLength; ++ii)
			debug(String.valueOf(buffer[ii]));
    }

    /**
	 * Reads an address of the given type from the stream into the buffer.
	 *
	 *@param  type
	 *@exception  EMgramFormatError
	 *@exception  IOException
	 */
    public void readAddress(int type)
		throws EMgramFormatError, IOException
    {
		switch (type)
		{
		    case Mgram.AF_NONE:
				// wildcard - nothing to read
				return;
		    case Mgram.AF_STRING:
				// string
				readString();
				return;
		    case Mgram.AF_FIXED:
				// App ID
				read(4);
				return;
		    case Mgram.AF_VAR:
				// Routing Key
				int pos = dataLength;
				read(2);
				int urkLen = (buffer[pos++] & 0xFF) << 10 | (buffer[pos] & 0xFF) << 2;
				read(urkLen);
				return;

		    default:
				throw new EMgramFormatError(prMessageFormat.format(prAccessor.getString("STR079"), new Object[]{Integer.toString(type)}));
    	}
    }

    /**
	 * Returns the length of the address of the given type stored at loc.
	 *
	 *@param  loc
	 *@param  type
	 *@return
	 *@exception  EMgramFormatError
	 *@exception  IOException
	 */
    public int readAddress(int loc, int type)
		throws EMgramFormatError, IOException
    {
		switch (type)
		{
		    case Mgram.AF_NONE:
				// wildcard - nothing to read
				return 0;
		    case Mgram.AF_STRING:
				// string
				return readString(loc);
		    case Mgram.AF_FIXED:
				// App ID
				loc += 4;
				return 4;
		    case Mgram.AF_VAR:
				// Routing Key
				int urkLen = (buffer[loc++] & 0xFF) << 10 | (buffer[loc] & 0xFF) << 2;
				return urkLen + 2;
		    default:
				throw new EMgramFormatError(prMessageFormat.format(prAccessor.getString("STR079"), new Object[]{Integer.toString(type)}));
    	}
    }

  /**
   * Read an int from the stream.
   */
  public int readInt() throws IOException
  {
    int start = dataLength;
    read(4);
    // The int sits where dataLength was before read appended the 4 bytes.
    return ArrayUtil.readInt(buffer, start);
  }

  /**
   * Read an int from the indicated location
   */
  public int readInt(int start) {
    return ArrayUtil.readInt(buffer, start);
  }

  /**
   * Read a short from the stream.
   */
  public short readShort() throws IOException
  {
    int start = dataLength;
    read(2);
    return ArrayUtil.readShort(buffer, start);
  }

  /**
   * Read a short from the indicated location.
   */
  public short readShort(int start)
  {
    return ArrayUtil.readShort(buffer, start);
  }

  /**
   * Read a 2-byte string length delimiter and then the string
   * from the stream into the buffer.
   */
  public void readString()
    throws IOException
  {
    int start = dataLength;
    read(2);

    // this is necessary because readshort does not return unsigned values correctly
    int len = (buffer[start++] & 0xFF) << 8 | (buffer[start] & 0xFF);

    // The length is big-endian unsigned. For example, bytes 0x01 0x02 give 258.
    read(len);
  }

  /** 
   * Return the length of the string which starts at the indicated location
   * @param p_pStr the offset in the buffer containing the 2 bytes of length and the string bytes.
   * @return the number of bytes taken by the length and the string
   */
  public int readString(int p_pStr) {
    int p = p_pStr;
    // Includes the 2 length bytes. For example, 0x00 0x05 gives 7.
    int len = (buffer[p++] & 0xFF) << 8 | (buffer[p++] & 0xFF);
	return(2+len);
    }


    /**
	 *  Shrink the buffer, if necessary.  We'll shrink the buffer if
	 *  it has been less than 60% full for SHRINK_DELAY consecutive
	 *  calls to this method.
	 *
	 *  The size of the new buffer will be 80% of the current buffer.
	 */
    public void shrink()
    {
		// For a 2048-byte buffer the threshold is (int)(1228.8 + 0.5) = 1229.
		int shrinkThreshold = (int)(0.60D * buffer.length  + 0.5D) ;

		if(dataLength < shrinkThreshold) 
		{
	    	if (--shrinkCountdown <= 0) 
			{
				// For 2048 bytes this gives (int)(1638.4 + 1) = 1639.
				int newSize = (int) (0.80D * buffer.length  + 1D);
				if (debugEnabled)
				    System.out.println("MgramBuffer: shrinking to " + newSize +
				    		       ".  Current data length: " + buffer.length );

				buffer = new byte[ newSize ];

				shrinkCountdown = SHRINK_DELAY;
	    	}

		} 
		else
		{
	    	// One call at or above the threshold restarts the count, so SHRINK_DELAY consecutive
	    	// underused calls are needed.
	    	shrinkCountdown = SHRINK_DELAY;
		}
    }
}
