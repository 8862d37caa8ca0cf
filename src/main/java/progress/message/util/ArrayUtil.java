package progress.message.util;

import java.io.UTFDataFormatException;

/**
 * Reads and writes numbers in byte arrays, most significant byte first (the byte order of
 * DataOutput), and length-prefixed strings as DataOutput.writeUTF lays them out.
 */
public class ArrayUtil
{
    public static short readShort(byte[] b, int off)
    {
	// Only the high byte keeps its sign, and the low byte is masked. Bytes 01 FF read as 511;
	// without the mask they would read as -1.
	return (short) ((b[off] << 8) | (b[off + 1] & 0xFF));
    }

    public static int readInt(byte[] b, int off)
    {
	// Each lower byte is masked so that a negative byte cannot set the bits above it.
	return (b[off] << 24) | ((b[off + 1] & 0xFF) << 16)
	    | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    public static long readLong(byte[] b, int off)
    {
	// The low half is masked to 32 bits, or a negative low int would fill the high half with ones.
	return ((long) readInt(b, off) << 32) | (readInt(b, off + 4) & 0xFFFFFFFFL);
    }

    /**
     * Reads an unsigned 48-bit number: 16 high bits, then 32 low bits.
     */
    public static long read6ByteLong(byte[] b, int off)
    {
	// The mask drops readShort's sign, so the result is never negative: bytes FF FF 00 00 00 01
	// give 0xFFFF00000001.
	return ((long) (readShort(b, off) & 0xFFFF) << 32) | (readInt(b, off + 2) & 0xFFFFFFFFL);
    }

    public static void writeShort(byte[] b, int off, short v)
    {
	// The byte casts keep only the low 8 bits of each shift.
	b[off] = (byte) (v >> 8);
	b[off + 1] = (byte) v;
    }

    public static void writeInt(byte[] b, int off, int v)
    {
	b[off] = (byte) (v >> 24);
	b[off + 1] = (byte) (v >> 16);
	b[off + 2] = (byte) (v >> 8);
	b[off + 3] = (byte) v;
    }

    public static void writeLong(byte[] b, int off, long v)
    {
	writeInt(b, off, (int) (v >>> 32));
	writeInt(b, off + 4, (int) v);
    }

    /**
     * Writes the low 48 bits of v: 16 high bits, then 32 low bits.
     */
    public static void write6ByteLong(byte[] b, int off, long v)
    {
	// Bits above 47 are dropped, so read6ByteLong gives v back only for 0 <= v < 2^48.
	writeShort(b, off, (short) (v >>> 32));
	writeInt(b, off + 2, (int) v);
    }

    /**
     * Returns the number of bytes the string at off takes: its 2-byte length plus that length.
     */
    public static int readString(byte[] b, int off)
    {
	// The length is unsigned, up to 65535, so the result is 2 to 65537.
	return 2 + (readShort(b, off) & 0xFFFF);
    }

    /**
     * Returns the string at off, or the error text if it is not valid modified UTF-8.
     */
    public static String getString(byte[] b, int off)
    {
	try {
	    return StringUtil.UTFToString(b, off);
	} catch (UTFDataFormatException e) {
	    // A bad encoding returns the exception's text instead of throwing.
	    return e.toString();
	}
    }
}
