package progress.message.jclient;

import javax.jms.JMSException;

import progress.message.client.prAccessor;

/**
 * An <code>TopicConnectionFactory</code> object encapsulates a set of
 * connection configuration information for a SonicMQ Broker.
 * A <code>ConnectionFactory</code> is a
 * JNDI-administered object. An administrator can place a client
 * application's SonicMQ
 * Connections in a particular state by administering a SonicMQ 
 * <code>ConnectionFactory</code>. 
 *
 * <p>The following operations must be performed by a client application
 * to establish a connection to a SonicMQ Message Service Broker:
 *
 *<ol>
 *  <li> retrieve a <code>ConnectionFactory</code>
 *  <li> call <code>createTopicConnection</code>
 *</ol>
 *
 * <p>Routing-server fail-over is configured through the use of one of the
 * <code>TopicConnectionFactory</code> constructors:
 * <ul>
 *	<li>TopicConnectionFactory(String):
 *      <br>Only a single broker name is specified.
 *  <li>TopicConnectionFactory(String, String):
 *      <br>Same as TopicConnectionFactory(), with dual-path support specified with a connect ID.
 *  <li>TopicConnectionFactory(Hashtable):
 *      <br>Supports all configuration information via a Hashtable of property name-value pairs.
 *</ul>
 *
 * <p>The following attributes are configured at runtime by the 
 * administrator: 
 *
 * 	<ul>
 *	<li> TCP hostname or IP address
 *	<li> TCP port number
 *	<li> protocol
 *	<li> default <code>User</code>
 *	<li> default <code>Password</code>
 *	<li> Client ID 
 *	</ul>
 */


public class TopicConnectionFactory implements
	javax.jms.TopicConnectionFactory, 
	javax.naming.Referenceable,
	java.io.Serializable
{
	/**
	 * Serialization runs through the custom readObject/writeObject pair, so this value matters
	 * only for class identity; the stream layout is set by the "3.0" version tag that writeObject
	 * emits.
	 */
	static final long serialVersionUID = -2773995350633634265L;
	public static final String TCP = "tcp";
	public static final String HTTP = "http";
	public static final String SSL = "ssl";
	public static final String SSL_IAIK = "ssl.iaik";

	private String brokerURL;
	private String connectID;
	private String defaultUserName;
	private String defaultPassword;
	private String brokerHostName;
	private String brokerProtocol;
	private int brokerPort;
	private String clientID;
   	private java.util.Hashtable env;

   	static Class topicConnectionFactoryClass;
   	static Class administeredObjectFactoryClass; 

	/**
	 * Constructs a TopicConnectionFactory with a fully-qualified broker URL.
	 * This constructor can be used to pass Routing-Server fail-over information 
	 * in the form of a connection-URL list.
	 *
	 *
	 *	@param			brokerURL	The protocol, hostname, and port number of the broker
	 *	@exception 	JMSException
	 *
     */

	public TopicConnectionFactory(String brokerURL ) throws JMSException {
		this ( brokerURL, null, "", "" );
	}

	/**
	 * Constructs a TopicConnectionFactory. Includes user name and password parameters.
	 *
	 *	@param			brokerHost		The host name of the broker
	 *	@param			brokerPort	The TCP port number
	 *	@param			brokerProtocol	The protocol (tcp | ssl | ssl.iaik). Ssl is synonymous with ssl.iaik.
	 *	@param			userName	The default user name
	 *	@param			password	The default password
	 *	@exception 	JMSException
	 *
     */

	public TopicConnectionFactory(
		String brokerHost,
		int brokerPort,
		String brokerProtocol,
		String userName,
		String password ) throws JMSException
	{
		this (brokerHost, brokerPort, brokerProtocol, null, userName, password );
	}


	/**
	 * Constructs a TopicConnectionFactory. Includes user name, password
	 * and connect ID parameters.
	 * Specify both a <i>broker:port</i> and a <i>connectID</i> to enable
	 * dual-path routing-server fail-over at connection establishment.
	 *
	 *	@param			brokerURL	The protocol, hostname, and port number of the broker
	 *  @param			connectID   The connection ID of the Routing Service
	 *	@param			userName	The default user name
	 *	@param			password	The default password
	 *	@exception 	JMSException
	 *
     */

	public TopicConnectionFactory(
		String brokerURL,
		String connectID,
		String userName,
		String password ) throws JMSException
	{
		this.connectID = connectID;
		this.brokerURL = brokerURL;
		// Null credentials become empty strings here because writeObject stores them with
		// writeUTF, which cannot write a null.
		this.defaultUserName = userName == null ? "" : userName;
		this.defaultPassword = password == null ? "" : password;

		// Host, port and protocol are derived from the URL by BrokerName, so the three cached
		// fields always agree with brokerURL at construction time.
		BrokerName brokerName = new BrokerName(brokerURL);
		this.brokerHostName = brokerName.getBrokerHostName();
		this.brokerPort = brokerName.getBrokerPort();
		this.brokerProtocol = brokerName.getBrokerProtocol();
	}

	/**
	 * Constructs a TopicConnectionFactory. Includes user name, password
	 * and connect ID parameters.
	 * Specify both a <i>broker:port</i> and a <i>connectID</i> to enable
	 * dual-path routing-server fail-over at connection establishment.
	 *
	 *	@param			brokerHost		The host name of the broker
	 *	@param			brokerPort	The TCP port number
	 *	@param			brokerProtocol	The protocol (tcp | ssl | ssl.iaik). Ssl is synonymous with ssl.iaik.
	 *  @param	        connectID	Connection ID of Routing Service -- null for non-routing connections
	 *	@param			userName	The default user name
	 *	@param			password	The default password
	 *	@exception 	JMSException
	 *
     */

	public TopicConnectionFactory(
		String brokerHost,
		int brokerPort,
		String brokerProtocol,
		String connectID, 
		String userName,
		String password ) throws JMSException
	{
		this.connectID = connectID;
		this.defaultUserName = userName == null ? "" : userName;
		this.defaultPassword = password == null ? "" : password;

		BrokerName brokerName = new BrokerName(brokerHost, brokerPort,brokerProtocol);
		this.brokerHostName = brokerName.getBrokerHostName();
		this.brokerPort = brokerName.getBrokerPort();
		this.brokerProtocol = brokerName.getBrokerProtocol();
		// Here the URL is built from the parts, the reverse of the URL constructors, so
		// getBrokerURL is populated either way.
		this.brokerURL = brokerName.getBrokerURL();
	}


	/**
	 * Constructs a TopicConnectionFactory with broker name and connect ID parameters.
	 * This constructor can be used to pass routing-server fail-over information in the
	 * form of a connection-URL list.
	 *
	 *	@param			brokerURL	The protocol, hostname, and port number of the broker
	 *  @param			connectID   The connection ID of the Routing Service
	 *	@exception 	JMSException
	 *
     */

	public TopicConnectionFactory(String brokerURL, String connectID)
		throws JMSException
	{
		this(brokerURL, connectID, "", "");
	}

	/**
	 * Constructs a TopicConnectionFactory with default user-name and password parameters.
	 *
	 *	@param			brokerURL	The protocol, hostname, and port number of the broker
	 *	@param			userName	The default user name
	 *	@param			password	The default password
	 *	@exception 	JMSException
	 *
     */

	public TopicConnectionFactory(String brokerURL, String userName, String password) 
		throws JMSException
	{
		this(brokerURL, null, userName, password );
	}


	/**
	 * Constructs a TopicConnectionFactory using a Hashtable.
	 *
	 *	@param			env	A Hashtable of name-value pairs consisting of keys, values, or key-object combinations
	 *	@exception 	JMSException
	 *
     */

	public TopicConnectionFactory(java.util.Hashtable env) 
		throws JMSException
	{
	    // A missing key gives null for that argument; the four-argument constructor turns null
	    // user and password into "". The env table itself must not be null.
	    this((String)env.get("brokerURL"), (String)env.get("connectID"),
		(String)env.get("defaultUserName"), (String)env.get("defaultPassword"));
	    // clientID goes through setClientID so the same character check applies as for direct
	    // callers; an invalid ID aborts construction.
	    String clientID = (String)env.get("clientID");
	    if(clientID != null)
		setClientID(clientID);
		// The table is kept by reference, so later setSequential, setLoadBalancing and
		// setConnectionURLs calls write into the caller's Hashtable.
		this.env = env;
	}


	// implement javax.jms.ConnectionFactory interface methods

	/** 
	 *  Creates a new SonicMQ Connection with default user-name and password for authentication.
	 *
	 *	@return             a new connection to a SonicMQ message server
     *
	 * @exception JMSException 
	 */
	public javax.jms.TopicConnection createTopicConnection() 
		throws JMSException
	{
		// The factory's clientID and env go to every connection; env may be null when no list or
		// balancing option was ever set.
		return new TopicConnection(
			this.brokerURL,
			this.connectID,
			this.defaultUserName,
			this.defaultPassword,
			null,
			this.clientID,
			env);
	}


	/**
	 *  JMS 1.1: creates a TopicConnection with the default user name and password.
	 */
	public javax.jms.Connection createConnection() throws JMSException
	{
		return createTopicConnection();
	}

	/**
	 *  JMS 1.1: creates a TopicConnection with the user name and password given.
	 */
	public javax.jms.Connection createConnection(String userName, String password)
		throws JMSException
	{
		return createTopicConnection(userName, password);
	}

	/**
	 *  Creates a new SonicMQ Connection with the user-name and password parameters provided.
	 *
	 *	@param			userName	The user's name
	 *	@param			password	The name's password
	 *	@return                     a new connection to a SonicMQ message server
     *
	 * @exception JMSException
	 */
	public javax.jms.TopicConnection createTopicConnection(
		String userName,
		String password) 
		throws JMSException 
	{
		// Explicit credentials are passed as given, without the null-to-empty mapping the
		// constructors apply to the defaults.
		return new TopicConnection(
			this.brokerURL,
			this.connectID,
			userName,
			password,
			null,
			this.clientID,
			env);
	}


	/**
	 *  Returns the host name or IP address of the broker to connect to.
     *
	 *	@return         broker hostname
	 */
	public String getBrokerHostName()
	{
		return this.brokerHostName;
	}

	/**
	 *  Returns the TCP port number of the broker to connect to.
     *
	 *	@return         broker port number
	 */
	public int getBrokerPort()
	{
		return this.brokerPort;
	}

	/**
	 *  Returns the name of the protocol to be used for the connection.
	 *
	 *	@return         broker protocol
     *
	 */
	public String getBrokerProtocol()
	{
		return this.brokerProtocol;
	}


	/**
	 *  Returns broker name.
     *
	 *	@return         broker name
	 */
	public String getBrokerURL()
	{
		return this.brokerURL;
	}

	/**
	 *  Returns the client ID.
     *
	 *	@return          client ID
     *
	 * @see javax.jms.TopicConnectionFactory
	 */
	public String getClientID()
	{
		return this.clientID;
	}

	/**
	 *  Returns the connection ID.
	 *
	 *	@return          connect ID
	 *
	 */
	public String getConnectID()
	{
		return this.connectID;
	}

    /**
     * Gets the list of URLs to use for connecting to a SonicMQ Broker.
     * Returns null if no list has been set.
     *
	 *	@return          list of connect URL's
     *
     * @see javax.jms.TopicConnectionFactory
     */
    public String getConnectionURLs() {
	// A null env means none of the list, sequential or balancing options were ever set.
	if(this.env == null) return null;
	return (String)this.env.get("brokerList");
    }

	/**
	 *  Returns the default password. 
     *
	 *	@return          the password
     *
	 */
	public String getDefaultPassword()
	{
		return this.defaultPassword;
	}

	/**
	 *  Returns the default user name. 
     *
	 *	@return          user name
     *
	 * @see javax.jms.TopicConnectionFactory
	 */
	public String getDefaultUser()
	{
		return this.defaultUserName;
	}

    /** Return a value of whether load balancing is turned on or false by
     *  default.
     *
     * @return True if load balancing is on, false otherwise.
     *
     * @see setLoadBalancing
	 * @see javax.jms.TopicConnectionFactory
     */
    public boolean getLoadBalancing() {
	// Without an env table load balancing defaults to off.
	if (this.env == null) {
	    return false;
	} else {
	    String load_bal = (String) env.get("loadBalancing");
	    // Any value other than "true", ignoring case and surrounding spaces, reads as false.
	    return (load_bal != null) ? Boolean.valueOf(load_bal.trim()).booleanValue() : false;
	}
    }


	/**
	 * Get an objects Reference.
     *
	 * @return the objects Reference.
	 * @exception javax.naming.NamingException The exception thrown in case of an error
	 */
	public javax.naming.Reference getReference() throws javax.naming.NamingException {
		// The two classes are looked up once and cached in static fields; the factory class name
		// tells JNDI which object factory rebuilds this reference.
		javax.naming.Reference ref = new javax.naming.Reference(
					(topicConnectionFactoryClass != null ? topicConnectionFactoryClass : (topicConnectionFactoryClass = loadClass("progress.message.jclient.TopicConnectionFactory"))).getName(),
					(administeredObjectFactoryClass != null ? administeredObjectFactoryClass: (administeredObjectFactoryClass = loadClass("progress.message.jclient.AdministeredObjectFactory"))).getName(),
					null);
		ref.add(new javax.naming.StringRefAddr("brokerURL", this.brokerURL));
		ref.add(new javax.naming.StringRefAddr("connectID", this.connectID));
		ref.add(new javax.naming.StringRefAddr("defaultUserName", this.defaultUserName));
		ref.add(new javax.naming.StringRefAddr("defaultPassword", this.defaultPassword));
		ref.add(new javax.naming.StringRefAddr("clientID", this.clientID));
		// The versionID address records the reference format so the object factory can tell how to
		// read the other entries.
		ref.add(new javax.naming.StringRefAddr("versionID", "3.0"));
	    // The optional entries are added only when set, so a reference from a factory with no env
	    // carries just the six fixed addresses.
	    if(env != null) {
	    	if(env.get("brokerList") != null)
		    ref.add(new javax.naming.StringRefAddr("brokerList",(String)env.get("brokerList")));
		if(env.get("randomizeBrokers") != null)
		    ref.add(new javax.naming.StringRefAddr("randomizeBrokers",(String)env.get("randomizeBrokers")));
		if(env.get("loadBalancing") != null)
		    ref.add(new javax.naming.StringRefAddr("loadBalancing",(String)env.get("loadBalancing")));
	    }
		return ref;
	}

	/** Get a value of whether the connection will try the
	 *  connection URLs sequentially (if randomize is not set) or
	 *  randomly (if randomize is set).
	 *
	 * @return True if the connection URLs are tried sequentially,
	 * false if they are tried randomly.
	 *
	 * @see setSequential
	 * @see javax.jms.TopicConnectionFactory
	 */
	public boolean getSequential() 
	{
		// The default is sequential: with no env table, or no "randomizeBrokers" key, the brokers
		// are tried in order.
		if (this.env == null) return true;

		String rand_value = (String)env.get("randomizeBrokers");
		// The stored flag means "randomize", so it is inverted: "true" gives false (random order).
		return (rand_value == null) ? true : !Boolean.valueOf(rand_value.trim()).booleanValue();
	}


	/**
	 * Restores this javax.jms.TopicConnectionFactory object from the specified serialized representation.
	 * @param in The stream holding the object to be restored
	 * @exception IOException An IO exception
	 * @exception ClassNotFoundException A class not found
	 */
    	private void readObject(java.io.ObjectInputStream in) 
		throws java.io.IOException, ClassNotFoundException {
	  // ver stays null if even the first readUTF fails, which the catch below reports as version
	  // "2000.1".
	  String ver = null;
	  try {
	    // read and check version id
	    ver = in.readUTF();
	    // Only "3.0" and "2000.5" streams are read; any other tag throws and is reported as an
	    // incompatible version.
	    if(ver.equals("3.0") || ver.equals("2000.5")) {
	      // read and set fields, in order.

	      if (ver.equals("2000.5"))
	      {
	         // The "2000.5" layout writes strings with writeUTF, while "3.0" writes nullable
	         // fields with writeObject; the read order here must match writeObject exactly.
	         this.setBrokerURL(in.readUTF());
	      }
	      else
	      {
	        Object brokerURL = in.readObject();
	        if (brokerURL != null)
                  this.setBrokerURL((String)brokerURL);
              }

	      // Host, protocol and port are read back as stored rather than re-derived from brokerURL,
	      // so they keep any setter changes made before writing.
	      this.setBrokerHostName(in.readUTF());
	      this.setBrokerProtocol(in.readUTF());
	      this.setBrokerPort(in.readInt());

	      this.defaultUserName = in.readUTF();
	      this.defaultPassword = in.readUTF();

	      if (ver.equals("2000.5"))
	      {
	        this.setConnectID(in.readUTF());
	      }
	      else
	      {
	        Object connectID = in.readObject();
	        if (connectID != null)
	          this.setConnectID((String)connectID);
	      }

              if (ver.equals("2000.5"))
              {
                this.clientID = in.readUTF();
              }
              else
              {
                Object clientID = in.readObject();
                if (clientID != null)
                  this.clientID = (String)clientID;
              }

              // Only "3.0" streams carry the sequential flag, the balancing flag and the broker
              // list; setting them creates the env table even if it was null before writing.
              if (ver.equals("3.0"))
              {
                this.setSequential(in.readBoolean());
                this.setLoadBalancing(in.readBoolean());

                Object brokerList = in.readObject();
                if (brokerList != null)
                  this.setConnectionURLs((String)brokerList);
              }
	  }
	  else {
	    throw new java.io.IOException();
	  }
	}
	catch (java.io.IOException e) {
	  // Every IOException, including ones from the stream itself, becomes an incompatible-version
	  // error naming the version tag read.
	  if(ver == null)
	    ver = "2000.1";
	  throw new java.io.IOException(prAccessor.getString("INCOMPATIBLE_VERSION") + ver);
	}
    }


	/** 
	 *  Sets the host name or IP address of the broker to connect to. 
     *
	 *	@param   brokerHostName	The host name or IP address
	 *	@see javax.jms.TopicConnectionFactory
	 */
	public void setBrokerHostName(String brokerHostName)
	{
		this.brokerHostName = brokerHostName;
	}

	/**
	 *  Sets the TCP port number of the broker to connect to. 
     *
	 *	@param		brokerPort		The TCP port number
	 *
	 *	@see javax.jms.TopicConnectionFactory
	 */
	public void setBrokerPort(int brokerPort)
	{
		this.brokerPort = brokerPort;
	}

	/**
	 *  Sets the name of the protocol to be used for the connection. 
     *
	 *	@param		brokerProtocol	The protocol (tcp | ssl | ssl.iaik). Ssl is synonymous with ssl.iaik.
	 *
     */
	public void setBrokerProtocol(String brokerProtocol)
	{
		this.brokerProtocol = brokerProtocol;
	}


	/**
	 * Sets the broker URL.
     *
	 *	@param           brokerURL         A fully qualified broker URL
     *
	 *	@see javax.jms.TopicConnectionFactory
     */
	public void setBrokerURL(String brokerURL)
	{
		this.brokerURL = brokerURL;
	}

	/**
	 * Sets the client ID.
	 *
	 *	@param			clientID	The client ID
	 *	@exception		JMSException
	 *
     */

	public void setClientID (String clientID) 
		throws JMSException 
	{
		// Client IDs may not contain '#', '*', '$' or '.'. A null ID throws NullPointerException
		// here rather than being accepted.
		if( clientID.indexOf("#") == -1 &&
			clientID.indexOf("*") == -1 &&
			clientID.indexOf("$") == -1 &&
			clientID.indexOf(".") == -1 )
		{
			this.clientID = clientID;
		}
		else
		{
			throw new javax.jms.InvalidClientIDException(
                			prAccessor.getString("CONN_INVALID_CLIENT_ID") + clientID);
		}
	}

	/**
	 * Sets the connect ID.
	 *
	 *	@param			connectID	The connection ID
	 *	@see javax.jms.TopicConnectionFactory
	 */
	public void setConnectID (String connectID)
	{
		this.connectID = connectID;
	}

    /**
     * Sets the list of URLs to use for connecting to a SonicMQ Broker.
     *
     * <p>A list should be in the form: 
     * <b><pre>
     * 	tcp://host1:2506 ssl://host2:2507 http://host3:80
     * </pre></b>
     * 
     * @param list the list to given.
     *
	 *	@see javax.jms.TopicConnectionFactory
     */
    public void setConnectionURLs(String list) 
    {
	// Each option setter creates the env table on first use so the option can be stored and later
	// read by the getters and serialization.
	if(env == null) env = new java.util.Hashtable();
	env.put("brokerList", list);
    }


    /** Set whether load balancing is enabled for JMS Connections
     * created by this factory.
     *
     * @param value Set to true to enable load balancing.
	 *
	 *	@see javax.jms.TopicConnectionFactory
     */
    public void setLoadBalancing(boolean value) 
    {
	if(env == null) env = new java.util.Hashtable();
	// Values are stored as the strings "true" or "false" because getLoadBalancing and getReference
	// read them back as strings.
	env.put("loadBalancing", new Boolean(value).toString());
    }

	/**
	 * Set whether the broker list should be tried sequentially or randomly.
	 * The value is stored as the inverse of the "randomizeBrokers" property.
     *
     * @param value if True the connection will try the brokers sequentially.
     *
     *	@see setConnectionURLs
	 *	@see javax.jms.TopicConnectionFactory
     */
    public void setSequential(boolean value) {
	if(env == null) env = new java.util.Hashtable();
	// Storing !value keeps "randomizeBrokers" meaning random order; setSequential(true) stores
	// "false".
	env.put("randomizeBrokers", new Boolean(!value).toString());
    }

   /**
    * Save the state of this TopicConnectionFactory instance to a stream
    * @param s The stream to write the object on
    * @exception java.io.IOException An IO exception thown in case of a failure
    */
    private void writeObject(java.io.ObjectOutputStream s) 
	throws java.io.IOException 
    {
	// write out version id.
	s.writeUTF("3.0");

	// now, for all data fields.
	s.writeObject(this.getBrokerURL());
        // writeUTF throws on null, so a null host or protocol (for example after
        // setBrokerHostName(null)) makes serialization fail.
        s.writeUTF(this.getBrokerHostName());
        s.writeUTF(this.getBrokerProtocol());
        s.writeInt(this.getBrokerPort());
	s.writeUTF(defaultUserName);
	s.writeUTF(defaultPassword);
	s.writeObject(this.getConnectID());
	s.writeObject(this.getClientID());

	// last thing to write:
	s.writeBoolean(this.getSequential());
	s.writeBoolean(this.getLoadBalancing());
	s.writeObject(this.getConnectionURLs());
    }

    static Class loadClass(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException ex) {
	    // Both class names are part of this library, so a failed lookup is raised as a
	    // class-definition error, not a checked exception.
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }
}
