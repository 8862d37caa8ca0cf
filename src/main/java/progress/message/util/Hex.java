/*
 * Writes each byte as two lower-case hex digits, high nibble first. The masks drop the sign, so
 * byte -1 gives "ff".
 */
package progress.message.util;

/**
 * Hexadecimal text of byte arrays, for diagnostics.
 */
public class Hex
{
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String toString(byte[] b)
    {
	char[] text = new char[b.length * 2];
	for (int i = 0; i < b.length; i++) {
	    text[2 * i] = DIGITS[(b[i] >> 4) & 0x0F];
	    text[2 * i + 1] = DIGITS[b[i] & 0x0F];
	}
	return new String(text);
    }
}
