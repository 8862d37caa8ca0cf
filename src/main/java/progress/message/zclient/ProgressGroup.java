/*
 * Keeps a named group of password users and a log of membership changes, and writes or reads the
 * group in a compact stream form. Adding or removing a member stamps the user with the operation
 * and appends it to a change list that callers read through getGroupChanges. Serialization first
 * writes each member not yet written for the given version, because the group record refers to
 * members only by the stream handles their own serialization assigns. Unserialization turns those
 * handles back into users through an array of principals already read.
 */
package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.util.DebugState;

final public class ProgressGroup
	extends ProgressPrincipal
	implements Group, Serializable
	{
	private String groupName;

	/**
	 * Users checked by isMember and listed by members(); contains uses
	 * ProgressPasswordUser.equals, so a duplicate is any user with the same name.
	 */
	private Vector members;

	/**
	 * Also checked by isMember; after unserialize this is the very same Vector as members.
	 */
	private Vector extraMembers;

	/**
	 * Users whose membership changed, in order, each tagged GROUP_ADD or GROUP_DELETE by its
	 * latest change; a user is appended again for every change.
	 */
	private Vector groupChanges;

	public ProgressGroup(String theName)
		{

		this(theName, new Vector(), new Vector());
		}

	public ProgressGroup(String name, Vector initialMembers, Vector initialGroups)
		{
		super(DebugState.GLOBAL_DEBUG_ON ? "ProgressGroup" : null);
		if (debugEnabled)
			debug("in ctor");
		groupName = name;
		members = initialMembers;
		extraMembers = initialGroups;
		groupChanges = new Vector();
		if (debugEnabled)
			debug("leaving ctor");
		}

	public boolean addMember(Principal user)
		{
		if (debugEnabled)
			debug("in addMember");
		// Only password users can join; any other principal gets a localized message on standard
		// output and a false result.
		if (user instanceof ProgressPasswordUser)
			{
			if (members.contains(user))
				{
				if (debugEnabled)
					debug("User already in group.  About to return");
				return false;
				}
			members.addElement(user);
			((ProgressPasswordUser)user).setlogOperation(ProgressPasswordUser.GROUP_ADD);
			groupChanges.addElement(user);
			if (debugEnabled)
				debug(
					"Added user "
						+ user.getName()
						+ " to group "
						+ groupName
						+ ". About to return");
			return true;
			}
		else
			{
			String fmtStr = prAccessor.getString("STR185");
			Object[] args = { user.getName()};
			System.out.println(MessageFormat.format(fmtStr, args));
			return false;
			}
		}

	public boolean equals(Object other)
		{
		// Groups with equal names are equal, whatever their members.
		return (other instanceof ProgressGroup)
			&& ((ProgressGroup)other).groupName.equals(groupName);
		}

	public Vector getGroupChanges()
		{
		return groupChanges;
		}

	public String getName()
		{
		if (debugEnabled)
			debug("entering getName()");
		return groupName;
		}

	public boolean isMember(Principal user)
		{
		if (debugEnabled)
			debug("entering isMember.");
		if (user instanceof ProgressPasswordUser)
			{
			if (members.contains(user))
				return true;
			if (extraMembers.contains(user))
				return true;
			return false;
			}
		else
			{
			String fmtStr = prAccessor.getString("STR187");
			Object[] args = { user.getName()};
			System.out.println(MessageFormat.format(fmtStr, args));
			return false;
			}
		}

	public Enumeration members()
		{
		if (debugEnabled)
			debug("entering members()");
		return members.elements();
		}

	public boolean removeMember(Principal user)
		{
		if (debugEnabled)
			debug("in removeMember");
		if (user instanceof ProgressPasswordUser)
			{
			if (members.contains(user))
				{
				// This can still fail if the element is gone after the contains check; then
				// nothing is logged and false is returned.
				if (members.removeElement(user))
					{
					((ProgressPasswordUser)user).setlogOperation(ProgressPasswordUser.GROUP_DELETE);
					groupChanges.addElement(user);
					if (debugEnabled)
						debug(
							"Removed user "
								+ user.getName()
								+ " from group "
								+ groupName
								+ ". About to return");
					return true;
					}
				else
					//concurrent update ... someone has deleted this user while we were in here
					if (debugEnabled)
						debug(
							"User "
								+ user.getName()
								+ " not found in group "
								+ groupName
								+ ". About to return");
				return false;
				}
			else
				{
				if (debugEnabled)
					debug(
						"User "
							+ user.getName()
							+ " not found in group "
							+ groupName
							+ ". About to return");
				return false;
				}
			}
		else
			{
			String fmtStr = prAccessor.getString("STR186");
			Object[] args = { user.getName()};
			System.out.println(MessageFormat.format(fmtStr, args));
			return false;
			}
		}

	public void serialize(ISecurityCache cache, DataOutput output, int serVer)
		throws IOException
		{
		// Members whose version already equals serVer were written earlier in this pass and are
		// skipped, so a user shared by several groups is written once.
		for (int i = 0; i < members.size(); i++)
			{
			ProgressPasswordUser user = (ProgressPasswordUser)members.elementAt(i);
			if (user.getSerVersion() != serVer)
				user.serialize(cache, output, serVer);
			}

		// Type byte 2 marks a group record; ProgressPasswordUser writes 1.
		output.writeByte(2);
		output.writeUTF(groupName);

		// write the stream handles of all members
		output.writeInt(members.size());
		for (int i = 0; i < members.size(); i++)
			output.writeInt(((ProgressPasswordUser)members.elementAt(i)).getStreamHandle());

		streamHandle = cache.assignStreamHandle();
		m_serVersion = serVer;
		}

	public static ProgressGroup unserialize(
		DataInput input,
		Hashtable authInfo,
		ProgressPrincipal[] introduceHandle)
		throws IOException
		{
		int streamHandle = 0;
		// Reading starts at the name; the type byte written by serialize is not read here. Each
		// handle read indexes introduceHandle, and a non-user entry there fails the cast.
		String theName = input.readUTF();
		int numUsers = input.readInt();
						 
		Vector initialMembers = new Vector(numUsers, 10);
		for (int i = 0; i < numUsers; i++)
			initialMembers.addElement((ProgressPasswordUser)introduceHandle[input.readInt()]);
		// Passing the same Vector twice makes extraMembers and members one list.
		ProgressGroup theGroup = new ProgressGroup(theName, initialMembers, initialMembers);

		//post-processing
		//for each member of the group add the group to the member's list of groups
		//that the member belongs to
		for (int i = 0; i < numUsers; i++)
			{
			// Links back so each user's getGroups includes this group.
			ProgressPasswordUser u = (ProgressPasswordUser)initialMembers.elementAt(i);
			u.addGroup(theGroup);
			}
		// Registers the group under its name, replacing any earlier entry with that name.
		authInfo.put(theName, theGroup);

		return theGroup;
		}
	}
