package progress.message.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.util.Vector;

import org.junit.Test;

import progress.message.resources.TranslatableObject;
import progress.message.resources.prMessageFormat;
import progress.message.util.serialize.Archive;

/**
 * Frames and message properties are read with these codecs on one side and DataOutputStream on
 * the other, so both must agree byte for byte. The archive, the console writer and the message
 * formats give back what they were given, in order.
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

    @Test
    public void anArchiveReadsBackReferencesAsTheObjectsTheyStandFor() throws Exception {
        Vector v = new Vector();
        v.addElement("first");
        v.addElement(Integer.valueOf(2));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Archive out = new Archive(bytes);
        out.Stream(v);
        out.Stream(v.elementAt(1));
        out.Stream(v);

        Archive in = new Archive(new ByteArrayInputStream(bytes.toByteArray()));
        Vector back = in.Stream((Vector) null);
        assertEquals(v, back);
        assertSame(back.elementAt(1), in.Stream((Object) null));
        assertSame(back, in.Stream((Vector) null));
    }

    @Test
    public void consoleTextComesOutInTheOrderPrinted() {
        PrintStream console = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            OStream.writer = null; // the writer is made on the console in use
            OStream.flush();
            OStream.print("a");
            OStream.println();
            OStream.println("b");
        } finally {
            System.setOut(console);
            OStream.writer = null;
        }
        String nl = System.lineSeparator();
        assertEquals("a" + nl + "b" + nl, bytes.toString());
    }

    @Test
    public void aReusedMessageFormatAndFlagsFollowTheirLatestSetting() throws Exception {
        prMessageFormat f = new prMessageFormat("{0} to {1}: {2}");
        f.applyPattern("done");
        assertEquals("done", f.format(new Object[0], new StringBuffer(), null).toString());
        f.applyPattern("from {0}");
        assertEquals("from a", f.format(new Object[] {"a"}, new StringBuffer(), null).toString());
        assertEquals("b.c", f.parse("from b.c")[0]);

        TranslatableObject o = new TranslatableObject("x", "", 0, true);
        o.setTranslatable(new boolean[] {true, false});
        o.setTranslatable(new boolean[] {false});
        assertArrayEquals(new boolean[] {false}, o.getTranslatable());
        o.setTranslatable(new boolean[] {true, false, true});
        assertArrayEquals(new boolean[] {true, false, true}, o.getTranslatable());
    }
}
