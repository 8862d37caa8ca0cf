/*
 * Base for principals such as users and groups, holding a list of ACL subject names plus the
 * stream bookkeeping that custom serialization uses; subclasses supply the name and the record
 * writer.
 */
package progress.message.zclient;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import progress.message.util.DebugState;

abstract public class ProgressPrincipal extends DebugObject
	implements Principal, Serializable
	{
	private Vector aclSubjects = new Vector();

	/**
	 * Transient, so Java serialization drops it; the shown serialize methods set it to the version
	 * they last wrote.
	 */
	public transient int m_serVersion;

	protected transient int streamHandle;

	ProgressPrincipal(String debugName)
		{
		super(DebugState.GLOBAL_DEBUG_ON ? debugName : null);
		}

	public void addAclSubject(String subjName) { aclSubjects.addElement(subjName); }

   	public Vector getAclSubjects() { return aclSubjects; }

   	abstract public String getName();

	public int getSerVersion() { return m_serVersion; }

	public int getStreamHandle() { return streamHandle; }
											  
	public void removeAclSubject(String subjName) { aclSubjects.removeElement(subjName); }

	abstract public void serialize(ISecurityCache cache, DataOutput output, int serVer)
		throws IOException;
	}
