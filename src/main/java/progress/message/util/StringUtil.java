package progress.message.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * Strings in the form of DataOutput.writeUTF: a 2-byte big-endian length, then that many bytes
 * of modified UTF-8.
 */
public class StringUtil
{
    /**
     * Reads the string that starts at off, as DataInputStream.readUTF does.
     */
    public static String UTFToString(byte[] b, int off) throws UTFDataFormatException
    {
	try {
	    // The stream is limited to the bytes from off onward; readUTF reads the 2-byte length
	    // first.
	    return new DataInputStream(new ByteArrayInputStream(b, off, b.length - off)).readUTF();
	} catch (UTFDataFormatException e) {
	    // Rethrown so a malformed string is not wrapped by the catch below.
	    throw e;
	} catch (IOException e) {
	    // the array ends before the string does
	    throw new UTFDataFormatException(e.toString());
	}
    }

    /**
     * Returns the number of bytes writeUTF writes for s, the 2-byte length included.
     */
    public static int lengthUTF(String s)
    {
	int len = 2;
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c >= 0x0001 && c <= 0x007F)
		len++;
	    else if (c > 0x07FF)
		len += 3;
	    else
		len += 2;
	}
	return len;
    }
}
