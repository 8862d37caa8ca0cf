/*
 * Identifies a message by an ID string. Equality compares that string with the other ID's
 * toString, and externalization writes and reads only the string.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_MessageID;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GMS_MessageIDImpl implements GMS_MessageID
{
  private String m_id;

  public GMS_MessageIDImpl(String id)
  {
    m_id = id;
  }

  public boolean equals(GMS_MessageID id)
  {
    // Compares by string only, so any GMS_MessageID whose toString matches counts as equal,
    // whatever its class.
    return m_id.equals(id.toString());
  }

  public String toString()
  {
    return m_id;
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeObject(m_id);
  }

  public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException
  {
    m_id = (String)in.readObject();
  }
}
