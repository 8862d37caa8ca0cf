package progress.message.jclient;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import progress.message.client.prAccessor;

/**
 * Implementation of javax.jms.QueueConnectionFactory.
 *
 */

public class QueueConnectionFactory
    implements javax.jms.QueueConnectionFactory, Referenceable, Serializable
{
    /**
     * Fixed so that serialized factories stay compatible. The field layout is controlled by
     * readObject and writeObject.
     */
    static final long serialVersionUID = -6308106383889074651L;

    /**
     * Protocol value for TCP.
     */
    public static final String TCP = "tcp";
    /**
     * Protocol value for HTTP.
     */
    public static final String HTTP = "http";
    /**
     * Protocol value for SSL.
     */
    public static final String SSL = "ssl";
    /**
     * Protocol value for SSL.IAIK
     */
    public static final String SSL_IAIK = "ssl.iaik";

    /**
     * Used as the default host until a constructor or readObject replaces it.
     */
    private String brokerHostName = "localhost";
    private String brokerProtocol = "tcp";
    private int brokerPort;
    private String brokerURL;
    private String connectID;
    private String defaultUserName;
    private String defaultPassword;
    private String clientID;
    private Hashtable env;
    
    /**
     * Instantiate QueueConnectionFactory with specified broker URL.
     * @param brokerURL the broker URL
     * @exception JMSException if URL is not properly formed
     */
    public QueueConnectionFactory(String brokerURL)
        throws JMSException
    {
        this(brokerURL, null, "", "");
    }

    /**
     * Instantiate QueueConnectionFactory with specified host name,
     * port, and protocol.  The default values for the user name
     * and password are used for QueueConnection creation via the
     * {@link #createQueueConnection createQueueConnection}
     * method.
     * 
     * @param host the host name
     * @param port the port number
     * @param protocol the protocol being used
     * @param userName the default user name
     * @param password the default password
     * @exception JMSException if URL is not properly formed
     */
    public QueueConnectionFactory(String host, int port, String protocol, 
                                  String userName, String password)
        throws JMSException
    {
        this(host, port, protocol, null, userName, password);
    }

    /**
     * Instantiate QueueConnectionFactory with specified host name,
     * port, protocol, and connect ID.  The default values for the 
     * user name and password are used for QueueConnection creation
     * via the {@link #createQueueConnection createQueueConnection}
     * method.
     *
     * @param host the host name
     * @param port the port number
     * @param protocol the protocol being used
     * @param connectID the connect ID
     * @param userName the default user name
     * @param password the default password
     * @exception JMSException if URL is not properly formed
     */

    public QueueConnectionFactory(String host, int port, String protocol, 
                                  String connectID, String userName, 
                                  String password)
        throws JMSException
    {
        this.connectID = connectID;
        // A null user name or password becomes "" so that writeObject's writeUTF never sees null.
        this.defaultUserName = (userName == null ? "" : userName);
        this.defaultPassword = (password == null ? "" : password);

        // BrokerName builds the URL from the host, port and protocol. Its getters are used so the
        // stored fields match what it parsed.
        BrokerName b = new BrokerName(host, port, protocol);

        brokerHostName = b.getBrokerHostName();
        brokerPort = b.getBrokerPort();
        brokerProtocol = b.getBrokerProtocol();
        brokerURL = b.getBrokerURL();
    }

    /**
     * Instantiate QueueConnectionFactory with specified broker URL
     * and connect ID.
     * @param brokerURL the broker URL
     * @param connectID the connect ID
     * @exception JMSException if URL is not properly formed
     */

    public 
    QueueConnectionFactory(String brokerURL, String connectID)
        throws JMSException
    {
       this(brokerURL, connectID, "", "");
    }
    
    /**
     * Instantiate QueueConnectionFactory with specified broker URL.
     * The default values for the user name and password are used for 
     * QueueConnection creation via the
     * {@link #createQueueConnection createQueueConnection}
     * method.
     * @param brokerURL the broker URL
     * @param userName the default user name
     * @param password the default password
     * @exception JMSException if URL is not properly formed
     */
    public QueueConnectionFactory(String brokerURL,
                                  String userName, String password)
        throws JMSException
    {
        this(brokerURL, null, userName, password);
    }

    /**
     * Instantiate QueueConnectionFactory with specified broker URL and connect ID.
     * The default values for the user name and password are used for 
     * QueueConnection creation via the
     * {@link #createQueueConnection createQueueConnection}
     * method.
     * @param brokerURL the broker URL
     * @param connectID the connect ID
     * @param userName the default user name
     * @param password the default password
     * @exception JMSException if URL is not properly formed
     */
    public QueueConnectionFactory(String brokerURL, String connectID,
                                  String userName, String password)
        throws JMSException
    {
        this.connectID = connectID;
        this.brokerURL = brokerURL;
        this.defaultUserName = (userName == null ? "" : userName);
        this.defaultPassword = (password == null ? "" : password);

        // Parses the URL into host, port and protocol, and throws a JMSException if the URL is
        // badly formed.
        BrokerName b = new BrokerName(brokerURL);

        brokerHostName = b.getBrokerHostName();
        brokerPort = b.getBrokerPort();
        brokerProtocol = b.getBrokerProtocol();
    }

    /**
     * Instantiate QueueConnectionFactory with configuration information
     * contained in the hashtable.
     * @param env hashtable containing configuration information
     * @exception JMSException if hashtable does not specify valid settings
     */
    public QueueConnectionFactory(Hashtable env)
        throws JMSException
    {
        // Missing keys come through as null. The delegated constructor turns null credentials into
        // "", and BrokerName receives a null URL unchanged.
        this((String) env.get("brokerURL"),
             (String) env.get("connectID"),
             (String) env.get("defaultUserName"),
             (String) env.get("defaultPassword"));

        String s = (String) env.get("clientID");
        // Validated through setClientID, so a client ID from the table that contains '#', '*', '$'
        // or '.' makes the constructor fail.
        if (s != null)
            setClientID(s);

        // The same table is kept, not a copy. The broker-list, randomizeBrokers and loadBalancing
        // setters later write into it.
        this.env = env;
    }

    /**
     * JMS 1.1: creates a QueueConnection with the default account.
     */
    public javax.jms.Connection createConnection() throws JMSException
    {
        return createQueueConnection();
    }

    /**
     * JMS 1.1: creates a QueueConnection with the user account given.
     */
    public javax.jms.Connection createConnection(String userName, String password)
        throws JMSException
    {
        return createQueueConnection(userName, password);
    }

    /**
     * Create QueueConnection with default account 
     * to broker specified in QueueConnectionFactory configuration.
     * @return queue connection
     * @exception JMSException If JMS implementation fails to 
     * establish connection with broker due to some JMS-provider-specific event
     */

    public javax.jms.QueueConnection createQueueConnection()
        throws JMSException
    {
        return new QueueConnection(this.brokerURL,
                                   this.connectID,
                                   this.defaultUserName,
                                   this.defaultPassword,
                                   null,
                                   this.clientID,
                                   this.env);
    }

    /**
     * Create QueueConnection with specified user account to broker specified 
     * in QueueConnectionFactory configuration.
     * @param userName name of user
     * @param password password of user
     * @return queue connection
     * @exception JMSException If JMS implementation fails to 
     * establish connection with broker due to some JMS-provider-specific event
     */

    public javax.jms.QueueConnection createQueueConnection(String userName,
                                                           String password)
        throws JMSException
    {
        // These explicit credentials are passed as given; unlike the defaults, they are not turned
        // from null into "".
        return new QueueConnection(this.brokerURL,
                                   this.connectID,
                                   userName,
                                   password,
                                   null,
                                   this.clientID,
                                   this.env);
    }

    /**
     * Get host name that this queue connection factory is configured
     * to connect to by default.
     * @return host name
     */

    public String getBrokerHostName()
    {
        return brokerHostName;
    }

    /**
     * Get port number that this queue connection factory is configured
     * to connect to by default.
     * @return port number
     */

    public int getBrokerPort()
    {
        return brokerPort;
    }

    /**
     * Get protocol that this queue connection factory is configured
     * to use by default.
     * @return protocol
     */

    public String getBrokerProtocol()
    {
        return brokerProtocol;
    }

    /**
     * Get broker URL.
     * @return broker URL
     */

    public String getBrokerURL()
    {
        return brokerURL;
    }

    /**
     * Gets the client identifier for connections created by this factory.
     * @return client identifier
     */
    
    public String getClientID()
    {
        return clientID;
    }

    /**
     * Retrieve the connection ID for connections created by this factory.
     * @return the connection ID.
     * @see #setConnectID
     */
    public String getConnectID()
    {
        return connectID;
    }

    /**
     * Get all broker URLs as seen by client.
     * @return all broker URLs as seen by client
     */

    public String getConnectionURLs() {
        if (env == null) return null;
        return (String)env.get("brokerList");
    }

    /**
     * Retrieve the default password for the connections produced by this
     * factory.
     * @return the default password.
     */
    public String getDefaultPassword()
    {
        return defaultPassword;
    }

    /**
     * Retrieve the default user name for the connections produced by this
     * factory.
     * @return the default user name.
     */
    public String getDefaultUser()
    {
        return defaultUserName;
    }

    /**
     * Get flag for load balancing.
     * @return load balancing flag
     */

    public boolean getLoadBalancing() {
        if (env == null) return false;
        String b = (String)env.get("loadBalancing");
        if (b != null) {
            // Only the text "true", ignoring case and surrounding whitespace, enables load
            // balancing. Any other value means false.
            return ( Boolean.valueOf((b).trim())).booleanValue();
        } else
            return false;
    }

    /**
     * Get the JNDI reference used in the Context.
     * @return the JNDI reference for this object
     * @exception NamingException if naming error occurs
     */
    public Reference getReference()
        throws NamingException
    {
        // AdministeredObjectFactory rebuilds the factory from these string addresses. The
        // versionID value matches the tag that writeObject emits.
        Reference ref = new Reference(
            QueueConnectionFactory.class.getName(),
            AdministeredObjectFactory.class.getName(), null);
        ref.add(new StringRefAddr("brokerURL", brokerURL));
        ref.add(new StringRefAddr("connectID", connectID));
        ref.add(new StringRefAddr("defaultUserName", defaultUserName));
        ref.add(new StringRefAddr("defaultPassword", defaultPassword));
        ref.add(new StringRefAddr("clientID", clientID));
        ref.add(new StringRefAddr("versionID", "3.0"));

        // Optional settings are added only when they are present, so a lookup that lacks them
        // falls back to the defaults in the getters.
        if (env != null) {
            if (env.get("brokerList") != null)
                ref.add(new StringRefAddr("brokerList", (String)env.get("brokerList")));
            if (env.get("randomizeBrokers") != null)
                ref.add(new StringRefAddr("randomizeBrokers", (String)env.get("randomizeBrokers")));
            if (env.get("loadBalancing") != null) {
                ref.add(new StringRefAddr("loadBalancing",(String)env.get("loadBalancing")));
            }
        }
        return ref;
    }

    /**
     * Gets whether or not the list of brokers should be shuffled
     * before making connections to them.
     * @return true if connections should be made in the given order,
     * false otherwise.  Default value is true.
     */
    public boolean getSequential() {
        if (env == null) return true;

        String value = null;

        if ((value = (String)env.get("randomizeBrokers")) == null)
            return true;

        // The stored key is randomizeBrokers, which is the inverse of sequential. For example,
        // "true" returns false, and a missing key returns true.
        return (!(Boolean.valueOf(value.trim())).booleanValue());
    }
        
    /**
     * Reads two layouts. In "2000.5", URL, connect ID and client ID are written with writeUTF. In
     * "3.0", they are objects that may be null, followed by sequential, load balancing and the
     * broker list. Any other tag, or any I/O failure, becomes an IOException that names the
     * version; "2000.1" is used when no tag could be read.
     */
    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException
    {
        String versionID = null;
        try
        {
            versionID = s.readUTF();
            if (versionID.equals("3.0") || versionID.equals("2000.5")) 
            {
                if (versionID.equals("2000.5")) 
                {
                    // The broker URL is read first because that is the order writeObject writes
                    // it, and both methods must keep the same field order.
                    setBrokerURL(s.readUTF());
                } 
                else 
                {
                    // version 3.0 stores this as an object
                    Object b = s.readObject();
                    if (b != null) setBrokerURL((String)b);
                }
                setBrokerHostName(s.readUTF()); 
                setBrokerProtocol(s.readUTF());
                setBrokerPort(s.readInt());
                defaultUserName = s.readUTF();
                defaultPassword = s.readUTF();
                if (versionID.equals("2000.5")) 
                {
                    setConnectID(s.readUTF());
                } 
                else 
                {
                    // version 3.0 stores this as an object
                    Object p = s.readObject();
                    if (p != null) setConnectID((String)p);
                }
                if (versionID.equals("2000.5")) 
                {
                    clientID = s.readUTF();
                } 
                else 
                {
                    // version 3.0 stores this as an object
                    Object c = s.readObject();
                    if (c != null) clientID = (String)c;
                }
                if (versionID.equals("3.0")) 
                {
                    // Stored as a boolean and turned back into the inverted randomizeBrokers entry
                    // by setSequential.
                    this.setSequential(s.readBoolean());
                    this.setLoadBalancing(s.readBoolean());
                    Object urls = s.readObject();
                    if (urls != null) this.setConnectionURLs((String)urls);
                }
            } 
            else 
            {
                throw new IOException();
            }
        } 
        catch (IOException e)
        {
            if (versionID == null)
                versionID = "2000.1";
            throw new IOException(prAccessor.getString("INCOMPATIBLE_VERSION") +
                                  versionID);
        }
    }

    /**
     * Configures host name that this queue connection factory will
     * connect to by default.
     * @param name host name
     */

    public void setBrokerHostName(String name)
    {
        brokerHostName = name;
    }

    /**
     * Configures port number that this queue connection factory will
     * connect to by default.
     * @param port port number
     */

    public void setBrokerPort(int port)
    {
        brokerPort = port;
    }

    /**
     * Configures protocol that this queue connection factory will
     * use by default.
     * @param name protocol
     */

    public void setBrokerProtocol(String name)
    {
        brokerProtocol = name;
    }

    /**
     * Configures broker URL that this queue connection factory will
     * connect to by default.
     * @param url broker URL
     */

    public void setBrokerURL(String url)
    {
        brokerURL = url;
    }

    /**
     * Sets the client identifier for connections created by this factory.
     * @param id the client identifier
     */
    
    public void setClientID(String id)
        throws JMSException
    {
        // A client ID containing '#', '*', '$' or '.' is rejected. A null id throws a
        // NullPointerException instead.
        if (id.indexOf("#") != -1 || id.indexOf("*") != -1 ||
            id.indexOf("$") != -1 || id.indexOf(".") != -1)
        {
            throw new InvalidClientIDException(prAccessor.getString("CONN_INVALID_CLIENT_ID") + id);
        }
        else
        {
            clientID = id;
        }        
    }

    /**
     * Set the connection ID for connections created by this factory.
     * @param id the connection ID.
     * @see #getConnectID
     */
    public void setConnectID(String id)
    {
        connectID = id;
    }

    /**
     * Sets the broker list to use as the default for all
     * connections made by this ConnectionFactory.
     * @param v the default list of brokers to use
     */
    public void setConnectionURLs(String v) {
        if (env == null) {
            env = new Hashtable();
        }
        env.put("brokerList", v);
    }

    /**
     * Sets the load balancing feature for the factory object.
     * @param v true to turn on load balancing, false to turn it off.
     */
    public void setLoadBalancing(boolean v) {
        if (env == null) {
            env = new Hashtable();
        }
        env.put("loadBalancing", (new Boolean(v)).toString());
    }

    /**
     * Turns selection of the broker from the broker list
     * between sequential (walk the list) and random (shuffle the list).
     * @param value true to use the list in the given order, false
     * to randomize the order of attempted connections.  Default is true.
     */
    public void setSequential(boolean value) {
        if (env == null) {
            env = new Hashtable();
        }
        // sequential is stored inverted under randomizeBrokers. For example, setSequential(true)
        // stores "false".
        env.put("randomizeBrokers", (new Boolean(!value)).toString());
    }

    /**
     * The field order must match the "3.0" branch of readObject. Nullable strings go through
     * writeObject; host and protocol use writeUTF, so those two must not be null.
     */
    private void writeObject(ObjectOutputStream s)
        throws IOException
    {
        s.writeUTF("3.0");
        s.writeObject(getBrokerURL()); 
        s.writeUTF(getBrokerHostName());
        s.writeUTF(getBrokerProtocol());
        s.writeInt(getBrokerPort());
        s.writeUTF(defaultUserName);
        s.writeUTF(defaultPassword);
        s.writeObject(getConnectID());
        s.writeObject(getClientID());
        s.writeBoolean(this.getSequential());
        s.writeBoolean(this.getLoadBalancing());
        s.writeObject(this.getConnectionURLs());
    }
}
