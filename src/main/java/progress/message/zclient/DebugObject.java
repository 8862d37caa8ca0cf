package progress.message.zclient;

import java.io.Serializable;

import progress.message.util.DebugState;

/**
 * Debugeable class designed to be inherited by classes which need to 
 * print diagnostic output.
 */
public class DebugObject implements Serializable
{
	/** name of the object, used as key for the diagnostic flags */
	String name;
	/** local debug flags */
	public int debugFlags;
	/** true if level 2 diagnostics are turned on for this object */
	protected boolean debugEnabled = false;

	/**
	 * Constructor for DebugObject.
	 */
	public DebugObject(String name) {
		// The name is the key used to look up this object's diagnostic flags.
		this.name = name;
		// When global debugging is off, flags stay at 0 and debug output is suppressed.
		if (DebugState.GLOBAL_DEBUG_ON) {
			updateDebugFlags();
		}
	}
	
	/**
	 * Get value of one or more debug flags.
	 * If this call turns true (on), you know to take some action.
	 * @param mask of flags to check
	 * @return true if any of them are on
	 */
	public boolean checkDebugFlags(int mask) {
		// Any one bit in common is enough; a mask of 0 always gives false.
		return ((debugFlags & mask) > 0);
	}

 	/**
	 * Print out a whole set of args.
	 * This is static and can be called at any time, e.g. from static factories.
	 * @param objectname name of the object
	 * @param mask of flags to check
	 * @param msg text string to print
	 */
	public static void class_debug(String objectname, int mask, String msg) {
		// Flags are looked up on every call, so changes in DebugState take effect without any
		// instance.
		if (DebugState.GLOBAL_DEBUG_ON && (DebugState.getDiagnosticFlags(objectname) & mask) > 0) {
			if (DebugState.getDebugThreadName()) {
				SessionConfig.logln(Thread.currentThread().getName() + ": " + objectname + ": " + msg);
			}
			else {
				SessionConfig.logln(objectname + ": " + msg);
			}
		}
	}
	/** Level two debug, static form */
 	public static void class_debug(String objectname, String msg) {
		if (DebugState.GLOBAL_DEBUG_ON && (DebugState.getDiagnosticFlags(objectname) & DebugMasks.DIAG_LEVEL2) > 0) {
			if (DebugState.getDebugThreadName()) {
				SessionConfig.logln(Thread.currentThread().getName() + ": " + objectname + ": " + msg);
			}
			else {
				SessionConfig.logln(objectname + ": " + msg);
			}
		}
	}
	
	/**
	 * Print a debug message.
	 *
	 * @param msg text string to print
	 */
	public void debug(String msg) {
		// Any nonzero flag enables output, not just level 2.
		if (debugFlags > 0) {
			if (DebugState.getDebugThreadName()) {
				SessionConfig.logln(Thread.currentThread().getName() + ": " + name + ": " + msg);
			}
			else {
				SessionConfig.logln(name + ": " + msg);
			}
		}
	}

	/**
	 * Set (true/false) debug enabled.
	 */
	public void debug(boolean on) {
		debugEnabled = on;
	}

	/**
	 * Set/modify the name for this object.
	 */
	public void debugName(String name) {
		this.name = name;
		// Flags follow the name, so renaming may turn debugging on or off.
		if (DebugState.GLOBAL_DEBUG_ON) {
			updateDebugFlags();
		}		
	}
	
	public boolean getDebug() {
		return debugEnabled;
	}

	/**
	 * Get flags from DebugState using object name as key.
	 * Also sets debugEnabled, which indicates that level 2 diagnostics are enabled.
	 */
	private void updateDebugFlags() {
		debugEnabled = false;
		// With a null name debugFlags keeps its previous value and only debugEnabled is cleared.
		if (name != null) {
			debugFlags = DebugState.getDiagnosticFlags(name);
			debugFlags = DebugMasks.expandDiagnosticFlags(debugFlags);
			debugEnabled = ((debugFlags & DebugMasks.DIAG_LEVEL2) > 0);
		}
	}

	public String toString() {
		// A null name prints as an empty string rather than "null".
		if (name == null) {
			return "";
		}
		else {
			return name;
		}
	}


}
