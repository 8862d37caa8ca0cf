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

/**
 *
 * An implementation of a JMS Topic destination
 */


public class Topic implements javax.jms.Topic, Referenceable, Serializable 
{
    // Must agree with serialized members.
    static final long serialVersionUID = 3471113146032658355L;

    //--------------------------------------
    // Fields
    //--------------------------------------

    private String subjectString;


    //--------------------------------------
    // Constructors
    //--------------------------------------

    /**
     * Create a new Topic object.

     @param subjectString The topic name as a string.
    */

    public Topic(String subjectString)
        throws JMSException 
    {
        this(subjectString, false);
    }

    /**
     * Internal callers skip validation because temporary destination names use a reserved form
     * that user names may not take.
     */
    Topic(String name, boolean internal) 
        throws InvalidDestinationException
    {
        if (internal == false) {
            // Names containing "::" refer to remote topics and are rejected for client-created
            // topics.
            if (name.lastIndexOf("::") != -1) {
                throw new InvalidDestinationException(prAccessor.getString("REMOTE_TOPIC_ILLEGAL"));
            }
            DestinationUtil.validateTopicName(name);
        }
        subjectString = name;
    }


    //--------------------------------------
    // Public methods
    //--------------------------------------

    /**
       In order to make the objects a standard and portable JNDI object, 
    each vendor must provide a method that can convert the vendor object
    into a standard JNDI reference. The method must have signature void
    getReference() and must throw javax.naming.NamingException. <br><br>

    The Destination JNDI reference takes a destination name in the same
    format as those names specified by the JMS administrator for
    communication within the client. <br><br>
    */

    public Reference getReference() 
        throws NamingException 
    {

        // The class objects are loaded once and kept in static fields; a race only loads them
        // twice, which gives the same result.
        Reference ref = new Reference((topicClass != null
                                      ? topicClass
                                      : (topicClass = loadClass("progress.message.jclient.Topic"))).getName(),
                                      new StringRefAddr("name", subjectString),
                                      (adminFactoryClass != null
                                      ? adminFactoryClass
                                      : (adminFactoryClass = loadClass("progress.message.jclient.AdministeredObjectFactory"))).getName(),
                                      null);


        // The versionID must match what readObject and the factory accept, here "3.0".
        ref.add(new StringRefAddr("versionID", "3.0"));

        return ref;
    }

    /**
     * Get the name of this topic.
     @return The topic name.
     */

    public String getTopicName() 
        throws JMSException
    {
        return subjectString ;
    }

    //--------------------------------------
    // Java-specific methods
    //--------------------------------------

    /**
     * Deserialization method that verifies the stream came from a compatible
     * producer.
     */

    private void readObject(ObjectInputStream in) 
        throws IOException, ClassNotFoundException 
    {
        String versionId = null;

        try {
            // The stream must start with the version string written by writeObject; any other
            // value fails the read.
            versionId = in.readUTF();

            if (! versionId.equals("3.0")) {

                throw new IOException();
            }

            subjectString = in.readUTF();

        } catch (IOException oe) {

            // A stream that fails before a version string can be read is reported as the older
            // format version.
            if (versionId == null) { // Assume prior 3.0 implementation.
                versionId = "2000.1";
            }
            throw new IOException(prAccessor.getString("INCOMPATIBLE_VERSION") + versionId);
        }
    }

    /**
     * Get the string representation of the subject name.
     */
    
    public String toString() 
    {
        return subjectString;
    }

    /**
     * Serialization method that sets a version identifier in the stream and
     * then writes the subject name.
     */

    private void writeObject(ObjectOutputStream out) 
        throws IOException
    {
        // Write order, version then name, must match readObject.
        out.writeUTF("3.0");
        out.writeUTF(subjectString);
    }

    //--------------------------------------
    // Private methods
    //--------------------------------------

    static Class topicClass;
    static Class adminFactoryClass;

    static Class loadClass(String name) 
    {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException ex) {
            // A missing class is raised as an Error, since getReference cannot declare
            // ClassNotFoundException.
            NoClassDefFoundError e = new NoClassDefFoundError(ex.getMessage());
            throw e;
        }
    }
}
