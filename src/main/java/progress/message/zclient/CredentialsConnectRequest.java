package progress.message.zclient;

/**
 * ConnectRequest containing a text password.
 */
public final class CredentialsConnectRequest extends ConnectRequest
{
	/**
	 * Creates a new <code>CredentialsConnectRequest</code> instance.
	 *
	 * @param uid a <code>String</code> value, containing the user name
	 * @param appid a <code>String</code> value, containing the application id
	 * @param password a <code>String</code> value, containing the password
	 */
	public CredentialsConnectRequest(String uid, String appid, String password)
	{
		// The user name and application id go to ConnectRequest; only the password is kept here.
		super(uid, appid);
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
