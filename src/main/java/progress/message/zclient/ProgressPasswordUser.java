package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.crypto.MessageDigest;
import progress.message.crypto.SHA;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;

/**
 * A user identified by name and password hash.  It is written to and read
 * from streams with its own serialize/unserialize methods.
 */

final public class ProgressPasswordUser extends ProgressPrincipal implements Principal, Serializable
    {
    /** this is the name the user logs in with ... each password user must be unique in this
		 respect */
    private String userName;

		/** this is the routing node name of this user, if any */
		private String routingNodeName;

    /** this is the password hash for this user */
    private byte[] passwordHash;

    /** value of this flag indicate what is the last logical operation performed on the user
		 that needs to be committed to the persistent store this will automatically be  set when
		 the user is added to a group, and removed from the group . this value is initialized while
		 doing a db read and ctor call . */

    private short logOperation;

    /** This is the list of groups to which the user is added */
    private Vector groups;

		/** possible values for the logOperation field */
		final static public short DB_CTOR = 0;
		/**
		 * These are the logOperation values. GROUP_ADD and GROUP_DELETE are set by ProgressGroup
		 * when membership changes.
		 */
		final static public short OTHER_CTOR = 1;
		final static public short GROUP_ADD = 2;
		final static public short GROUP_DELETE = 3;

    /**
     * Constructor
     *
     * @param userName : The name of this user
     * @param password :  String,  The un-hashed password string specified for this instance
     */
    public ProgressPasswordUser(String userName, String password)
			{
			super(DebugState.GLOBAL_DEBUG_ON ? "ProgressPasswordUser" : null);
			this.userName = userName;
			// Only the hash is kept; the plain password is not stored.
			passwordHash = hashPassword(password);
			logOperation = OTHER_CTOR;
			groups = new Vector();
			routingNodeName = null;
			} // PasswordUser(...)

		public ProgressPasswordUser(String userName, byte[] hashedPassword)
			{
			super(DebugState.GLOBAL_DEBUG_ON ? "ProgressPasswordUser" : null);
			this.userName = userName;
			passwordHash = hashedPassword;
			// A hash passed in directly is marked DB_CTOR rather than OTHER_CTOR.
			logOperation = DB_CTOR;
			groups = new Vector();
			routingNodeName = null;
			}

    /**
     * Adds a group to the list of groups the user belongs to.
     */
    public void addGroup(ProgressGroup myGroup)
    	{ groups.addElement(myGroup); }

    /**
     * This  method is used to authenticate the input user .
     *
     * @param  testPassword password to be authenticated
     * @return true on success and false on failure
     */
    public boolean authenticate(String testPassword)
    	{
			byte[] testHash = hashPassword(testPassword);
			// The hashes differ if their lengths differ, and the loop stops at the first differing
			// byte.
			if (testHash.length != passwordHash.length)
				return false;
			for (int i = 0; i < passwordHash.length; ++i)
				if (testHash[i] != passwordHash[i])
					return false;
			return true;
    	} // authenticate(...)


 
    /**
     * This method creates a hash for the plain text password
     * @param text the plain text password which should actually be handled only within this
		   class */
    private byte[] hashPassword(String text)
			{
			byte[] hashResult = null;
			try
				{
				// Any hashing failure becomes an EAssertFailure, so this method never returns
				// null.
				hashResult = MessageDigest.hash(text, new SHA());
				} // try
			catch (Exception e)
				{
				String fmtStr = prAccessor.getString("STR189");
				Object[] args = { e.toString()};
				throw new EAssertFailure(MessageFormat.format(fmtStr, args));
				} // catch
			return hashResult;
			} // hashPassword(...)



    public boolean equals(Object anObject)
			{
			if (debugEnabled)
				debug("in equals(...)");
			// Users are equal by name alone, which matches hashCode below.
			return anObject instanceof ProgressPasswordUser
				&& userName.equals(((ProgressPasswordUser)anObject).getName());
			} // equals(...)



    /** Returns the list of groups to which the user belongs */
    public Vector getGroups()
			{ return groups; }



    /**
     * @return String, The value the name of the user
     */
    public String getName()
    	{
			if (debugEnabled)
				debug("in getName()");
			return userName;
    	} // getName()


	public String getRoutingNodeName()
		{ return routingNodeName; }


		/** convenient expose the hashed password for test functions */
		public byte[] getTestPattern()
			{ return passwordHash; } // getTestPattern()


    /**
     * @return short, value of the last logical db operation
     */
    public short getlogOperation()
    	{ return  logOperation; }



    public int hashCode()
			{
			if (debugEnabled)
				debug("in hashCode()");
			return userName.hashCode();
			} // hashCode()



    public void removeGroup(ProgressGroup grp)
    	{ groups.removeElement(grp); }

    public void serialize(ISecurityCache cache, DataOutput output, int serVer) throws IOException
			{
			// The user record is byte tag 1, the name, a presence byte with an optional routing
			// name, the hash length and bytes, and the logOperation as a short. unserialize reads
			// the same fields after the tag.
			output.writeByte(1);
			output.writeUTF(userName);

			if (routingNodeName == null)
				output.writeByte(0);
			else
				{
				output.writeByte(1);
				output.writeUTF(routingNodeName);
				}

			output.writeInt(passwordHash.length);
			output.write(passwordHash);
			output.writeShort(logOperation);

			// The handle is assigned after the record is written, and the version marks the user
			// as written for ProgressGroup.serialize.
			streamHandle = cache.assignStreamHandle();
			m_serVersion = serVer;
			} // serialize(...)



		/**
		 * Replaces the stored password hash. */
		public void setPasswordHash(byte[] passwordHash)
    	{ this.passwordHash = passwordHash; }



		public void setRoutingNodeName(String value)
			{ routingNodeName = value; }



		/**
		 * set's the logical operation on this ProgressPasswordUser object .
		 * Valid values  are DB_CTOR, OTHER_CTOR, GROUP_ADD, GROUP_DELETE */
    public void setlogOperation(short operation)
      {
			logOperation = operation;
			} // setlogOperation(...)



    public String toString()
			{
			if (debugEnabled)
				debug("in toString()");
			String fmtStr = prAccessor.getString("STR188");
			Object[] args = { userName, Integer.toString(logOperation)};

			return MessageFormat.format(fmtStr, args);
			}



    public static ProgressPasswordUser unserialize(
			DataInput input, Hashtable authInfo, ProgressPrincipal[] introduceHandle)
			throws IOException
			{
			int streamHandle = 0;
			String theUser = input.readUTF();

			String theRoutingName;
			// A presence byte of 0 means there is no routing node name; any other value means one
			// follows.
			if (input.readByte() == 0)
				theRoutingName = null;
			else
				theRoutingName = input.readUTF();

			int passwordHashSize = input.readInt();
			byte[] passwordHash = new byte[passwordHashSize];
			input.readFully(passwordHash);
			// The constructor marks the user DB_CTOR, which the stored operation then overwrites.
			ProgressPasswordUser u = new ProgressPasswordUser(theUser, passwordHash);
			u.setRoutingNodeName(theRoutingName);
			u.setlogOperation(input.readShort());
			// Registration is by name and replaces any entry already under that name.
			authInfo.put(theUser, u);
			return u;
			}

    } // class ProgressPasswordUser
