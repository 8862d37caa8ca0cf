package progress.message.zclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.util.Date;

import org.junit.Test;

/**
 * The body buffer every admin request, reply and JMS message body goes through.
 */
public class MessageTest {

    @Test
    public void primitivesUtfAndObjectsReadBackFromTheStart() throws Exception {
        Message m = new Message("$ISYS.admin.u.a.commitTransaction");
        m.writeInt(-7);
        m.writeShort(0xFFFE);
        m.writeBoolean(true);
        m.writeLong(1L << 40);
        m.writeDouble(2.5);
        m.writeUTF("h\u00e9llo");
        m.writeObject(new Date(5));
        m.write(new byte[] {1, 2, 3}, 1, 2);

        m.gotoByte(0);
        assertEquals(-7, m.readInt());
        assertEquals(-2, m.readShort());
        assertEquals(true, m.readBoolean());
        assertEquals(1L << 40, m.readLong());
        assertEquals(2.5, m.readDouble(), 0);
        assertEquals("h\u00e9llo", m.readUTF());
        assertEquals(new Date(5), m.readObject());
        assertEquals(2, m.countUnread());
        byte[] rest = new byte[5];
        assertEquals(2, m.read(rest, 0, 5));
        assertEquals(-1, m.read(rest, 0, 5));
        try {
            m.readByte();
            fail();
        } catch (EOFException expected) {
        }

        m.gotoByte(4);
        assertEquals(0xFFFE, m.readUnsignedShort());
    }

    @Test
    public void aReceivedBodyIsReadFromOffsetZeroAndLeftUntouchedByWrites() throws Exception {
        byte[] received = {0, 0, 0, 42};
        Message m = new Message();
        assertNull(m.getBody());
        m.setBody(received);
        assertEquals(42, m.readInt());
        m.writeByte(9);
        assertArrayEquals(new byte[] {0, 0, 0, 42}, received);
        assertArrayEquals(new byte[] {0, 0, 0, 42, 9}, m.getBody());

        Message copy = (Message) m.clone();
        copy.writeByte(1);
        assertEquals(5, m.length());
        m.setBody(null);
        assertNull(m.getBody());
        assertEquals(0, m.cap());
    }
}
