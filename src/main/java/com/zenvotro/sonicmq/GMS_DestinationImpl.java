/*
 * Keeps a destination as one string that serves as both the destination and its selector.
 * setQueryString stores the query unchanged, with no syntax check, and getDestinationString and
 * toString return it. Externalization writes and reads only that string.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_Destination;
import com.zenvotro.gxo.GMS_DestinationSelector;
import com.zenvotro.gxo.GXO_SyntaxException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GMS_DestinationImpl implements GMS_Destination, GMS_DestinationSelector
{

  /**
   * Null until setQueryString or setDestinationString is called.
   */
  protected String m_destinationString;

  protected void setDestinationString(String destination)
  {
    m_destinationString = destination;
  }
  public String getDestinationString()
  {
    return m_destinationString;
  }

  public String toString()
  {
    return m_destinationString;
  }
	public void setQueryString(String query) throws GXO_SyntaxException 
	{
    setDestinationString(query);
  }

  public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException
  {
    m_destinationString = (String)in.readObject();
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeObject(m_destinationString);
  }


}
