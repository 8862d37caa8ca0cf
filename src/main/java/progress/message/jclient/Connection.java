package progress.message.jclient;

import java.applet.Applet;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import progress.message.client.Credentials;
import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.ECredentialInUse;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.ClientData;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;

/**
 * Connection is a client's link to the Broker.
 * It encapsulates an open connection with a broker.
 *
 */

public abstract class Connection implements javax.jms.Connection {

    static String SYSTEM_PREFIX = "$SYS";

    // Internal: reference to the msg handler
    MessageHandler messageHandler;

    // Any exceptionListener for this connection if defined
    ExceptionListener exceptionListener;

    // The connection's Client ID; empty until set
    private String clientID = "";

    // Client connection object
    progress.message.zclient.Connection clientConnection;

    // connection id obtained from the broker
    private long connectionId;

    // sequence number of the broker connected to
    private long brokerSequence;

    // counter used to generate message ids for the entire connection
    private long messageCounter;

    // Internal Constant: max nbr of message ids before a new connection id is fetched (unsigned short)
    private static final int MAX_MESSAGE_COUNTER = (int)Math.pow(2, 16) - 1;

    // Keep track of connection's start/stop method: 
    // 'started' true means currently started. else stopped
    boolean started = false;
    boolean closed = false;

    //all connections including primary
    private Vector connectionList = new Vector();

    // flag to indicate whether security is enabled.
    private boolean securityEnabled = false;

    /**
     * Constructor Connection.
     *
     *@param brokerURL URL of the broker.
     *@param userId base name of the connect id
     *@param uid the uid
     *@param pwd the password
     *@param applet the applet, if invoked from one.
     *@param clientID the client id
     *@param properties connection properties, may be null
     *@exception JMSException
     *
     */
    Connection(String brokerURL, String userId, String uid,
			 String pwd, Applet applet, String clientID, Hashtable properties)
	throws JMSException {

	// Every failure from the broker layer is mapped to a JMSException or JMSSecurityException
	// below, and each handler first cleans up any partly built client connection so no half-open
	// link outlives a failed constructor.
	try {
        // Punt on invalid userId's
	    if (uid != null && 
		(uid.indexOf(".") != -1 || uid.indexOf("*") != -1 ||
		 uid.indexOf("#") != -1 || uid.indexOf("$") != -1)) {
		throw new JMSSecurityException(prAccessor.getString("CONN_INVALID_USER"));
	    }

	    // Convert credentials to client class
	    Credentials creds = new Credentials(uid, pwd);
	    
	    // create the connection handler
	    messageHandler = new ConnectionMessageHandler(this);
	    	 
	    // make sure the baseTopic is non-null
	    if (userId == null) {
		// A null base name becomes empty, so the connect id is then just "$CONNECTION$".
		userId = "";
	    }
	    // set the connect id
	    userId = userId + "$CONNECTION$";

	    // hook it all up
	    clientConnection = new progress.message.zclient.Connection (userId, creds, messageHandler);

		// The first client connection is recorded here; a replacement built on redirect takes its
		// place in connectionList.
		addConnection (clientConnection);

	    if (applet != null)
		clientConnection.setApplet (applet);

	    // do the connect
	    if (properties == null) {
		// With no properties, the single broker URL is used and load balancing is off.
		clientConnection.connect (brokerURL, false);
	    } 
	    else {
		// Extract connection Pool attribute properties
		String cpBrokerUrl = (String) properties.get("brokerURL");

		// A "brokerURL" property overrides the constructor argument; otherwise the argument is
		// kept.
		if (cpBrokerUrl == null) {
		    cpBrokerUrl = brokerURL;
		}

		String loadBalanceString = (String) properties.get("loadBalancing");

		// Missing or unparsable values give false; only a string equal to "true", ignoring case
		// and surrounding space, gives true.
		boolean cpLoadBalance = (loadBalanceString != null) ? Boolean.valueOf(loadBalanceString.trim()).booleanValue() : false;
		
		String clientDataString = (String) properties.get("clientData");
		
		ClientData clientData = new ClientData();
		
		clientData.setClientPreferences(clientDataString);
		
		// This passes the field's current value, which is still "" because the clientID argument
		// is only stored after connecting.
		clientData.setClientID(this.clientID);
		
		String host;

		try {
		    // Falls back to "localhost" when the local host name cannot be resolved, so a lookup
		    // failure never stops the connect.
		    host = java.net.InetAddress.getLocalHost().getHostName();
		} catch (java.net.UnknownHostException uhe) {
		    host = "localhost";
		}

		clientData.setClientHost(host);

		// Connect using the broker list, falling back to the broker URL
		String emBrokerList = (String) properties.get("brokerList");
		// Returns a one-element array holding cpBrokerUrl when no "brokerList" property is set.
		String[] cpBrokerURL = parseBrokerList(emBrokerList, cpBrokerUrl);

		//extract randomization property attributes 
		String useRandomizationString = (String) properties.get("randomizeBrokers");
		boolean cpUseRandomization = (useRandomizationString != null) ? Boolean.valueOf(useRandomizationString.trim()).booleanValue() : false;
		String brokerRandomFactorsString = (String) properties.get("brokerRandomFactors"); 
		int[] randomFactors = null;
		if (brokerRandomFactorsString != null) {
		    randomFactors = parseRandomFactors(brokerRandomFactorsString);
		    // Giving any random factors turns randomization on even if "randomizeBrokers" is false
		    // or absent.
		    cpUseRandomization = true;
		}

		try {		
		    clientConnection.connect(cpBrokerURL,
					     cpLoadBalance,
					     cpUseRandomization,
					     randomFactors,
					     clientData);
		} catch (EBrokerRedirected ebr) { 
		    // connect again to the broker we were redirected to
		    clientConnection.cleanUp ();
		    removeConnection (clientConnection);
		    // The redirected connect reuses the same connect id, credentials and handler but drops
		    // the broker list, balancing and client data, and connects to the single new URL.
		    clientConnection = new progress.message.zclient.Connection (userId, creds, messageHandler);
		    addConnection (clientConnection);
		    if (applet != null)
            clientConnection.setApplet (applet);
		    clientConnection.connect (ebr.getNewBrokerURL (), false);
		}

	    }


	    // subscribe for internal messages. This will trigger security binding, if necessary. 
	    clientConnection.getDefaultSession().subscribe(SessionConfig.getClientPrefix() + '#');

	    // The flag is read only after the subscribe above, because that subscribe can bind
	    // security.
	    this.securityEnabled = clientConnection.getSecurityContext().isSecurityEnabled();
	    
	    // init my id
	    initConnectionId();

	    // A null clientID leaves the field "", so setClientID can still set it later.
	    if (clientID != null)
		this.clientID = clientID;

	} catch (EDefaultHandlerNotSet e) {
	    if (clientConnection != null)
		clientConnection.cleanUp ();
	    throw new JMSException(e.getMessage());
	} catch (EInvalidSubjectSyntax e) {
	    if (clientConnection != null)
		clientConnection.cleanUp ();
	    throw new JMSException(e.getMessage());
	} catch (ENetworkFailure e) {
	    if (clientConnection != null)
		clientConnection.cleanUp ();
	    throw new JMSException(e.getMessage());
	} catch (EBrokerVersionMismatch e) {
	    if (clientConnection != null)
		clientConnection.cleanUp ();
	    throw new JMSException(e.getMessage());
	} catch (EParameterIsNull e) {
	    if (clientConnection != null)
		clientConnection.cleanUp ();
	    throw new JMSException(e.getMessage());
	} catch (EConnectionLimitExceeded e) {
	    if (clientConnection != null)
		clientConnection.cleanUp ();
	    throw new JMSException(e.getMessage());
	} catch (ECredentialInUse e) {
	    if (clientConnection != null)
		clientConnection.cleanUp ();
	    throw new JMSSecurityException(e.getMessage());
	} catch (EUnknownBrokerHost e) {
	    if (clientConnection != null)
		clientConnection.cleanUp ();
	    throw new JMSException(e.getMessage());
	} catch (EAlreadyConnected e) {
	    if (clientConnection != null)
		clientConnection.cleanUp ();
	    throw new JMSException(e.getMessage());
	} catch (EInauthenticBroker e) {
	    if (clientConnection != null)
		clientConnection.cleanUp ();
	    throw new JMSSecurityException(e.getMessage());
	} 
	catch (EUserAlreadyConnected e) {
	    if (clientConnection != null)
		clientConnection.cleanUp ();

	    // The message names both the connect id, already suffixed with "$CONNECTION$", and the
	    // uid.
	    String msg = prMessageFormat.format( prAccessor.getString("CONN_ALREADY_EXISTS"),
						 new Object[] {userId, uid});
	    throw new JMSException(msg);
	} 
	catch (EAnonymousConnectionDisallowed e) {
	    if (clientConnection != null)
		clientConnection.cleanUp ();
	    throw new JMSException(e.getMessage());
	} 
	catch (EInvalidApplicationId e) {
	    if (clientConnection != null)
		clientConnection.cleanUp ();
	    throw new JMSException(e.getMessage());
	} 
	catch (EInvalidUserId e) {
	    if (clientConnection != null)
		clientConnection.cleanUp ();
	    // Reports the same localized text as the local uid check at the top, not the broker's
	    // message.
	    throw new JMSSecurityException(prAccessor.getString("CONN_INVALID_USER"));
	} 
	catch (EPasswordExpired e) {
	    if (clientConnection != null)
		clientConnection.cleanUp ();
	    throw new JMSSecurityException(e.getMessage());
	} 
	catch (EUnusableConnection e) {
	    if (clientConnection != null)
		clientConnection.cleanUp ();
	    throw new JMSException(e.getMessage());
	}   
	catch (ESecurityPolicyViolation e) {
	    if (clientConnection != null) 
		clientConnection.cleanUp();

	    throw new JMSSecurityException(e.getMessage());
	}
	catch (ESecurityGeneralException e) {
	    if (clientConnection != null) 
		clientConnection.cleanUp();

	    throw new JMSSecurityException(e.getMessage());
	}

	catch (EGeneralException e) {
	    if (clientConnection != null)
		clientConnection.cleanUp ();
	    throw new JMSException(e.getMessage());
	}
	catch (IOException e) {
	    if (clientConnection != null)
		clientConnection.cleanUp ();
	    throw new JMSException(e.getMessage());
	}
    } // end Connection

	void addConnection (progress.message.zclient.Connection c) {
		if (!connectionList.contains (c))
			connectionList.addElement (c);
	}

    /**
     * Close the connection. This method disconnects from the broker.
     *
     *@exception JMSException
     *
     */
    public synchronized void close ()
	throws JMSException  {

	//
	// Disconnect from the broker
	//

	if (closed)
		return;

		// The entry leaves connectionList even if the disconnect below throws, yet closed stays
		// false, so close may be called again.
		removeConnection (clientConnection);

	try {
	    clientConnection.disconnect(true);
	} catch (ENotConnected e) {
	  JMSException jmse = new JMSException(e.getMessage());
	  jmse.setLinkedException(e);
	  throw jmse;
	} catch (ENetworkFailure e) {
	  JMSException jmse = new JMSException(e.getMessage());
	  jmse.setLinkedException(e);
	  throw jmse;
	} catch (ESecurityPolicyViolation e) {
	  JMSException jmse = new JMSException(e.getMessage());
	  jmse.setLinkedException(e);
	  throw jmse;
	} catch (EGeneralException e) {
	  JMSException jmse = new JMSException(e.getMessage());
	  jmse.setLinkedException(e);
	  throw jmse;
	}

	// Set only after a disconnect that did not throw.
	closed = true;
    } // end close

	void disconnectAll () {
		progress.message.zclient.Connection c;
		// The walk goes over a copy, as each connection is removed from connectionList on the way.
		// Any exception from one connection is swallowed so the rest are still tried.
		Vector v = (Vector) connectionList.clone();
		for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
			try {
				c = (progress.message.zclient.Connection) (e.nextElement ());
				if (c != null) {
					removeConnection (c);

					c.disconnect (false);
				}
			}
			catch (Exception ex) {}
		} 
	}

    /**
     * Return the connection id for this connection.
     *
     *@return long The connection id
     *
     */
    long getConnectionId(){
	return connectionId;
    } // end getConnectionID

    /**
     * Return the empty topic prefix.
     *
     */

	String getEmptyPrefix() {
		return("");
	}

    /**
     * For retrieving the corresponding broker URL
     *
     */

    public String getBrokerURL() { 
	return clientConnection.getBrokerURL();
    }

    public String getClientID() throws JMSException {

	// Returns "" rather than null when no client ID has been set.
	return clientID;

    } // getClientId

    /**
     * The getConnectID() method returns a unique id, identifying the client connection
     *
     */

    public String getConnectID() {

	return clientConnection.getApplicationId ();

    } // getConnectID

    /**
     * For retrieving the brokerSequence for this connection
     *
     */

    long getBrokerSequence() { 

	return brokerSequence;
    }

    public ExceptionListener getExceptionListener() throws JMSException {

	return exceptionListener;

    } // end getExceptionListener

    /**
     * Return the metadata for this connection.
     *
     *@exception JMSException
     *
     */
    public javax.jms.ConnectionMetaData getMetaData() throws JMSException {

	// A new metadata object is built on every call.
	return new ConnectionMetaData();

    } // end getMetaData

    /**
     * Private helper to init this connection's
	 * connection Id and the broker sequence number,
	 * and to reset the message counter
     *@return none
     *@exception EGeneralException
     *@exception IOException
     *
     */
    private void initConnectionId() throws EGeneralException, IOException {

	// Asks the broker, via a request on the default session, for a fresh connection id and broker
	// sequence; both longs must be read in this order.
	progress.message.zclient.Message msg =
	    new progress.message.zclient.Message (
			 SessionConfig.getAdminPrefix(
						      clientConnection.getEffectiveUid (),
						      clientConnection.getApplicationId ()) + ".getConnectionID");

	progress.message.zclient.Message response = clientConnection.getDefaultSession().request(msg);
	
	connectionId = response.readLong ();
	brokerSequence = response.readLong ();

	// Reset so the next id starts again at 1 under the new broker sequence.
	messageCounter = 0;

    } // end initConnectionId

    /**
     * Internal: Method to generate the next sequence id for this connection.
     *@return long The next sequence id for a msg
     *@exception EGeneralException
     *@exception IOException
     */

    long nextMessageId()
	throws EGeneralException, IOException {
	// Counts 1..MAX_MESSAGE_COUNTER (65535). When it would reach 65536, initConnectionId resets it
	// to 0, so this call returns counter 0 under the new sequence.
	messageCounter++;

	// fetch a new connection id and broker sequence after MAX_MESSAGE_COUNTER ids
	if (messageCounter > Connection.MAX_MESSAGE_COUNTER) {
	    initConnectionId();
	}

	long nextId = messageCounter;

	// the broker sequence, cut to 32 bits, goes above the lower 16 bits
	long lMask;

	lMask = 0xffffffffL;

	// Example: brokerSequence 3, counter 5 gives (3 << 16) | 5 = 196613. Because the counter never
	// exceeds 16 bits, the two parts never overlap.
	nextId = nextId | ((brokerSequence & lMask) << 16);

	return nextId;
    } // end nextMessageId


    /** Return current usr id for this connection
     *
     */
    public String getUsername() {

	// obtain from the de facto connection
	
	return clientConnection.getEffectiveUid ();
    }

    /**
     * Check whether message-level security is enabled.
     *
     *@return boolean security enabled flag
     *
     */
    protected boolean isSecurityEnabled () {
	return this.securityEnabled;
    }

    /**
     * Internal: is started?
     *@return boolean started state
     *
     */

    boolean isStarted() {
	return started;
    }

    /**
     * Internal: false, so producers send NON_PERSISTENT messages without waiting for the
     * broker's ack, like NON_PERSISTENT_ASYNC ones.
     *@return boolean false
     */
    boolean supportsAsync() {
	return false;
    }

    /** notifyException()
     *  notify ExceptionListener
     *
     */
    void notifyException(JMSException jmse) {
	// uses ExceptionListener if one was defined

	if (exceptionListener != null) {
	    try {
		// A RuntimeException from the listener is printed and swallowed, so it never reaches the
		// thread reporting the failure.
		exceptionListener.onException(jmse);
	    } catch (RuntimeException e) {
		e.printStackTrace();
	    }
	}

    } // end notifyException

	/**
	 * Splits on commas only, without trimming tokens. A null list gives {brokerURL}; a non-null
	 * list with no tokens, such as "" or ",,", returns null.
	 */
	String[] parseBrokerList (String list, String brokerURL) { 
	String[] brokerList = null;
	int tokenCount = 0;
		if (list != null) {
			StringTokenizer st = new StringTokenizer(list,",");
			
			tokenCount = st.countTokens();

			if (tokenCount > 0)
			{
				brokerList = new String[tokenCount];

				for (int i=0; i < tokenCount; i++) {
					brokerList[i] = st.nextToken();
				}
				return brokerList;
			}
		}
		else {
			brokerList = new String[1];
			brokerList[0] = brokerURL;
    	} 
	return brokerList;
	}

	/**
	 * Factors are whitespace-separated. Each one below 1 or unparsable becomes 1. Example: "3 x 0
	 * 2" gives {3, 1, 1, 2}. A null string gives an empty array.
	 */
	int[] parseRandomFactors(String factors) {
	int[] factorsInt;
	if (factors != null) {
		StringTokenizer st = new StringTokenizer(factors);
		int size = st.countTokens();
		factorsInt = new int[size];
		for (int i = 0; i < size; ++i) {
		try {
		    factorsInt[i]= Integer.parseInt(st.nextToken());
		    if (factorsInt[i] < 1) {
			factorsInt[i] = 1;
		    }
		} catch (NumberFormatException nfe) {
		    // a factor of 1 has no effect
		    factorsInt[i] = 1;
		} 
		}
	}
	else {
		factorsInt = new int[0];
	}
	return factorsInt;
	}

	void removeConnection (progress.message.zclient.Connection c) {
		if (connectionList.contains (c))
			connectionList.removeElement (c);
	}

    /**
     * Set the connection's client ID.
     *
     *@param clientID Client identify
     *@exception JMSException
     *
     */
    public void setClientID(String clientID)
	throws JMSException {

	// clientID can't be reset

	if (!this.clientID.equals("")) {
	    // The client ID can be set once; any non-empty value, including one given to the
	    // constructor, blocks a second set.
	    throw new javax.jms.IllegalStateException(prAccessor.getString("CLIENT_ID_ALREADY_SET"));
	}

	// clientID must not contain sub symbol
	if (clientID.indexOf("#") != -1 ||
		clientID.indexOf("*") != -1 ||
		clientID.indexOf("$") != -1 ||
		clientID.indexOf(".") != -1 ) {
	    String msg = prAccessor.getString("CONN_INVALID_CLIENT_ID") + clientID;
	    throw new InvalidClientIDException(msg);
	}

	this.clientID = clientID;

    }

    /**
     * Set the EXception Listener.
     *
     *@param exceptionListener
     *@exception JMSException
     *
     */
    public void setExceptionListener(ExceptionListener exceptionListener)
	throws JMSException {

	this.exceptionListener = exceptionListener;


    } // end setExceptionListener
    
    /**
     * setPingInterval(long interval)
     * Set the time interval for keepalive ping messages on the connection.
     *
     */
    public void setPingInterval(long interval) {
        // Passed straight to the client connection; no range is checked here.
        clientConnection.setPingInterval(interval);
    }

    /**
     * Start delivering messages to this connection.
     *
     *@exception JMSException
     *
     */
    public synchronized void start() throws JMSException {

	//
	// Start the connection
	//

	//
	// Just return if already started
	//
	if (started)
		return;

	try {
		clientConnection.startDelivery();
	} catch (EUnusableConnection e) {
	  throw new JMSException(e.getMessage());
	} catch (ENetworkFailure e) {
	  throw new JMSException(e.getMessage());
	} catch (ESecurityPolicyViolation e) {
	  throw new JMSSecurityException(e.getMessage());
	} catch (EGeneralException e) {
	  throw new JMSException(e.getMessage());
	}

	started = true;

    } // end start

    /**
     * Stop all message delivery on this connection without closing or tearing down.
     *
     *@exception JMSException
     *
     */
    public synchronized void stop() throws JMSException {

    //
    // Stop the connection (message delivery)
    //
    if (!started)
            return;

	try {
		clientConnection.stopDelivery();
	} catch (EUnusableConnection e) {
	  throw new JMSException(e.getMessage());
	} catch (ENetworkFailure e) {
	  throw new JMSException(e.getMessage());
	} catch (ESecurityPolicyViolation e) {
	  throw new JMSSecurityException(e.getMessage());
	} catch (EGeneralException e) {
	  throw new JMSException(e.getMessage());
	}

	started = false;

    } // end stop
}
