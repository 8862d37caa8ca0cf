/*
 * Represents a named queue destination that is validated at construction, bound in JNDI through a
 * Reference, and serialized with a version tag. The name, optionally with a routing prefix before
 * the last "::", is the only instance state, and toString and getQueueName both return it
 * unchanged. Serialization writes the version string "3.0" and then the name, and reading rejects
 * any other version.
 */
package progress.message.jclient;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import progress.message.client.prAccessor;

public class Queue implements javax.jms.Queue, Referenceable, Serializable
{
  static final long serialVersionUID = 5703026131023527098L;

  private static final String VERSION_3_0 = "3.0";
  private static final String DEFAULT_VERSION_STRING ="2000.1"; // reported when no version could be read

  private String m_queueName;

  public Queue(String name) throws JMSException
  {
    this(name, false);
  }

  /**
   * Creates a queue with the given name. Unless <code>internal</code>
   * is set, the name and any routing prefix before "::" are validated.
   *
   * @param name the queue name, optionally prefixed by a routing name
   * @param internal whether validation is skipped
   */
  Queue(String name, boolean internal)
     throws InvalidDestinationException
  {
     if(!internal)
     {
        // Splitting at the last "::" lets the routing part itself contain "::": "a::b::c" gives
        // routing name "a::b" and queue name "c". The stored name keeps the prefix.
        int idx = name.lastIndexOf("::");

        if(idx == -1)
           DestinationUtil.validateQueueName(name);
        else
        {
           String routingName = name.substring(0, idx);
           String queueName = name.substring(idx + 2);
           DestinationUtil.validateRoutingName(routingName);
           DestinationUtil.validateQueueName(queueName);
        }
     }

     m_queueName = name;
  }

  public String getQueueName() throws JMSException
  {
     return m_queueName;
  }

  /**
   * Looked up on first use by getReference and reused afterwards; classForName turns a missing
   * class into NoClassDefFoundError.
   */
  static Class queueClass = null;
  static Class administeredObjectFactoryClass = null;

  public Reference getReference() throws NamingException
   {
      Class clazz;

      if (queueClass != null) {
         clazz = queueClass;
         }
      else {
         queueClass = classForName("progress.message.jclient.Queue");

         clazz = queueClass;
      }

      // get the class name
      String cname = clazz.getName();

      // The Reference names this class, carries the queue name under "name", and names
      // AdministeredObjectFactory as its factory, resolved once and cached; "versionID" "3.0" is
      // added next.
      Reference ref =
         new Reference(cname, new StringRefAddr("name", m_queueName), (administeredObjectFactoryClass != null) ? administeredObjectFactoryClass.getName() : (administeredObjectFactoryClass = classForName("progress.message.jclient.AdministeredObjectFactory")).getName(),null);
      ref.add(new StringRefAddr("versionID",VERSION_3_0));
      return ref;
   }

  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {

    String version=null;
    try {

      version = in.readUTF();
      if(!version.equals(VERSION_3_0) )
      {
        // A version other than "3.0" is thrown inside the try so it reaches the same handler as a
        // read failure.
        throw new java.io.IOException();
      }
      m_queueName = in.readUTF();
    } catch(IOException e) {
        // If the first readUTF failed, no version was read and the message reports "2000.1";
        // otherwise it reports the version found, e.g. a stream starting with "2.5" yields the
        // incompatible-version text followed by "2.5".
        if(version == null)
        {
          version = DEFAULT_VERSION_STRING;
        }
      throw new IOException(prAccessor.getString("INCOMPATIBLE_VERSION")+version);
    }
  }

  void resetName(String name) {
    // Sets the name without the validation the public constructor performs.
    m_queueName = name;
    }

  public String toString()  {
    return m_queueName;
    }

  private void writeObject(ObjectOutputStream out) throws IOException {
    // Must match readObject's order: version first, then name, both written with writeUTF.
    out.writeUTF(VERSION_3_0);
    out.writeUTF(m_queueName);
  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch(ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
