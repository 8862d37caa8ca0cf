package progress.message.zclient;

import java.util.Arrays;

/**
 * A growable array whose fields are public: callers walk m_data[0..m_count) directly and empty
 * it by setting m_count to 0.
 */
public class FastVector
{
    public Object[] m_data = new Object[10];
    public int m_count;

    public void addElement(Object obj)
    {
        // Doubles when full: 10, then 20, then 40 slots. Existing elements are copied over.
        if (m_count == m_data.length)
            m_data = Arrays.copyOf(m_data, m_count * 2);
        m_data[m_count++] = obj;
    }
}
