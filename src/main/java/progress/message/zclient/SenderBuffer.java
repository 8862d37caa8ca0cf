package progress.message.zclient;

import java.io.OutputStream;

public class SenderBuffer extends OutputStream {

	private static final boolean DEBUG_ENABLED = false;
	
    // Starting size of the byte array
    public static final int MIN_SIZE = 128;
    // How many times to reduce before shrinking the byte array
    public static final int SHRINK_DELAY = 10;
    // The buffer
    public byte[] m_data = new byte[MIN_SIZE];
    // The number of bytes actually written to the array
    public int m_count = 0;
    // The number of times to reduce the array before shrinking
    public int m_shrinkCount = SHRINK_DELAY;
    // The array length when serialization started
    private int serializationStart;
     
    public void endSerialization() {
	// Below about 60% use, the countdown drops; after SHRINK_DELAY such calls in a row, the buffer
	// shrinks to 80% of its length plus one. E.g. length 1000 with m_count under 600 ten times
	// gives 801. Any call at or above the mark restarts the countdown. There is no floor at
	// MIN_SIZE: 128 shrinks to 103.
	final double HIGH_WATER_MARK = 0.6000000000000001;
	final double LOW_WATER_MARK  = 0.8;
        if (m_count < (int)(HIGH_WATER_MARK * m_data.length + 0.5)) {
            m_shrinkCount--;
            
            if (m_shrinkCount <= 0) {
                // The new length always exceeds m_count here, so resize keeps all written bytes.
                resize((int)(LOW_WATER_MARK * m_data.length + 1));
                m_shrinkCount = SHRINK_DELAY;
            }
        } else {
            m_shrinkCount = SHRINK_DELAY;
        }
    }

    /**
     * idx is the total length required. The buffer at least doubles: length 128 needing 129
     * becomes 256, while needing 1000 gives 1000. Growing restarts the shrink countdown.
     */
    public void expandIfNeeded(int idx) {
        if (idx > m_data.length) {
            resize(Math.max(idx, m_data.length << 1));
            m_shrinkCount = SHRINK_DELAY;
        }
    }
    /**
     * Return a copy of the data in the buffer
     *
     * This is *not* the actual buffer
     * 
     * @return byte[] 
     */
    public byte[] getData() {
        byte[] temp = new byte[m_count];
        System.arraycopy(m_data, 0, temp, 0, m_count);
        return temp;
    }

    private void resize(int newSize) {
        byte[] newBuf = new byte[newSize];
        System.arraycopy(m_data,0,newBuf,0,m_count);
        m_data = newBuf;
    }

    /**
     * Advances m_count without writing the gap, unlike wipe, which zero-fills.
     */
    public void skip(int len) {
        expandIfNeeded(m_count + len);
        m_count += len;
    }

    public void startSerialization() {
        serializationStart = m_data.length;
    }

    public void wipe(int len) {
        int tot = m_count+len;
        expandIfNeeded(tot);        
        while (m_count<tot)
            m_data[m_count++] = 0;
    }

    public void write(int v) {
        expandIfNeeded(m_count+1);
        m_data[m_count++] = (byte)v;
    }

    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    /**
     * Grows first; a bad off or len then throws from arraycopy with m_count unchanged.
     */
    public void write(byte[] b, int off, int len) {
        expandIfNeeded(m_count+len);
        System.arraycopy(b,off,m_data,m_count,len);
        m_count += len;
    }
}
