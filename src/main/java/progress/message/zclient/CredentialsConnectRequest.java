package progress.message.zclient;

/**
 * ConnectRequest containing a text password.
 */
public final class CredentialsConnectRequest extends ConnectRequest
{
	/**
	 * Creates a new <code>CredentialsConnectRequest</code> instance.
	 *
	 * @param broker a <code>String</code> value, containing a broker address
	 * @param user a <code>String</code> value, containing the user name
	 * @param password a <code>String</code> value, containing the password
	 */
	public CredentialsConnectRequest(String broker, String user, String password)
	{
		// The broker address and user name go to ConnectRequest; only the password is kept here.
		super(broker, user);
		// Stored as given, with no copying, hashing or null check.
		this.password = password;
	}
        
	/**
	 * Returns the password for this <code>CredentialsConnectRequest</code> instance.
	 *
	 * @return a <code>String</code> value, containing the password
	 */
	public String getPassword()
	{
		// Returns the same plain-text value passed to the constructor.
		return password;
	}
	
	/** Password used to authenticate this request */
	private final String password;
}
