package progress.message.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UTFDataFormatException;

import org.junit.Test;

/**
 * Frames and message properties are read with these codecs on one side and DataOutputStream on
 * the other, so both must agree byte for byte.
 */
public class EncodingTest {

    @Test
    public void arrayUtilMatchesDataOutputStream() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(-2);
        out.writeInt(0x89ABCDEF);
        out.writeLong(0x0123456789ABCDEFL);
        out.writeShort(0xFEDC);   // a 48-bit number: 16 high bits, then 32 low bits
        out.writeInt(0xBA987654);
        byte[] expected = bytes.toByteArray();

        byte[] b = new byte[expected.length];
        ArrayUtil.writeShort(b, 0, (short) -2);
        ArrayUtil.writeInt(b, 2, 0x89ABCDEF);
        ArrayUtil.writeLong(b, 6, 0x0123456789ABCDEFL);
        ArrayUtil.write6ByteLong(b, 14, 0xFEDCBA987654L);
        assertArrayEquals(expected, b);
        assertEquals(-2, ArrayUtil.readShort(b, 0));
        assertEquals(0x89ABCDEF, ArrayUtil.readInt(b, 2));
        assertEquals(0x0123456789ABCDEFL, ArrayUtil.readLong(b, 6));
        assertEquals(0xFEDCBA987654L, ArrayUtil.read6ByteLong(b, 14));
    }

    @Test
    public void utfStringsAsWriteUTFLaysThemOut() throws Exception {
        String s = "caf\u00e9 \u20ac\u0000.topic";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(7);
        new DataOutputStream(bytes).writeUTF(s);
        byte[] b = bytes.toByteArray();

        assertEquals(s, StringUtil.UTFToString(b, 1));
        assertEquals(b.length - 1, StringUtil.lengthUTF(s));
        assertEquals(b.length - 1, ArrayUtil.readString(b, 1));
        assertEquals(s, ArrayUtil.getString(b, 1));
        try {
            StringUtil.UTFToString(b, 3);   // a length that runs past the end
            fail();
        } catch (UTFDataFormatException e) {
        }
    }

    @Test
    public void typedPropertyValuesReadBackAsWritten() throws Exception {
        Object[] values = {Boolean.TRUE, Byte.valueOf((byte) -5), Short.valueOf((short) 300),
            Integer.valueOf(-70000), Long.valueOf(1L << 40), Float.valueOf(1.5f),
            Double.valueOf(-2.25), "text \u00e9"};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TypedOutputStream out = new TypedOutputStream(new DataOutputStream(bytes));
        for (Object v : values)
            out.writeObject(v);
        out.writeObject(new byte[] {1, 2, 3});

        TypedInputStream in = new TypedInputStream(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        for (Object v : values) {
            Object got = in.readObject();
            assertEquals(v, got);
            assertEquals(v.getClass(), got.getClass());
        }
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) in.readObject());
    }
}
