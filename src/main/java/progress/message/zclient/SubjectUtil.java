package progress.message.zclient;

import java.util.Arrays;

import progress.message.util.ArrayUtil;

/**
 * Subject codes. A subject is a list of levels separated by '.', and each level has a 32-bit
 * code computed from its characters alone (the same value String.hashCode gives for the level).
 * A match vector holds one code per level. Its variable address format (AF_VAR) is a big-endian
 * u16 count followed by that many big-endian int32 codes.
 * <p>
 * The wildcard levels "*" and "#" get the code of their text like any other level. SubjectTable
 * tells them apart by their text and keeps them in SubjectLevel's wild slots, where codes are
 * never compared, so a wildcard matches whatever code the subject has at that level.
 */
public class SubjectUtil
{
    /**
     * The code of the level s[start..end).
     */
    public static int computeSCode(String s, int start, int end)
    {
        int code = 0;
        for (int i = start; i < end; i++)
            code = 31 * code + s.charAt(i);
        return code;
    }

    /**
     * One code per level; "a..b" has three levels, the middle one empty.
     */
    public static int[] computeMatchVector(String subject)
    {
        int levels = 1;
        // Levels are dots plus one: "" gives one level with code 0, "a..b" three.
        for (int i = subject.indexOf('.'); i != -1; i = subject.indexOf('.', i + 1))
            levels++;
        int[] codes = new int[levels];
        int start = 0;
        for (int n = 0; n < levels; n++)
        {
            int end = subject.indexOf('.', start);
            if (end == -1)
                end = subject.length();
            codes[n] = computeSCode(subject, start, end);
            // Skips the dot; on the last level end is the string's length.
            start = end + 1;
        }
        return codes;
    }

    /**
     * Reads the AF_VAR address at off.
     */
    public static int[] convertVarFmtToMatchVector(byte[] addr, int off)
    {
        // The count is read unsigned, so up to 65535 codes. Code n starts at off + 2 + 4n; a count
        // of 2 uses bytes off..off+9.
        int[] codes = new int[ArrayUtil.readShort(addr, off) & 0xFFFF];
        for (int n = 0; n < codes.length; n++)
            codes[n] = ArrayUtil.readInt(addr, off + 2 + 4 * n);
        return codes;
    }

    /**
     * The AF_VAR address at off for display: its codes in decimal, separated by '.'. Codes
     * cannot be turned back into level names.
     */
    public static String crackDestAddr(byte[] addr, int off)
    {
        int[] codes = convertVarFmtToMatchVector(addr, off);
        StringBuffer text = new StringBuffer();
        for (int n = 0; n < codes.length; n++)
        {
            if (n > 0)
                text.append('.');
            // Only the codes are shown: a level "ab" appears as 3105.
            text.append(codes[n]);
        }
        return text.toString();
    }

    public static boolean Equal(int[] a, int[] b)
    {
        // Equal only with the same length and the same codes in order; two nulls are equal.
        return Arrays.equals(a, b);
    }
}
