package progress.message.zclient;

import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;

/**
 * Base class for diagnostic threads.
 */
public abstract class DebugThread extends Thread
{
	protected int state;

	protected static final int STATE_IDLE = 0;
	protected static final int STATE_RUNNING = 1;
	protected static final int STATE_STOPPING = 2;
	protected static final int STATE_STOPPED = 3;

	/** Name of the thread, used as key for the diagnostic flags */
	protected String name;

	/** Is diagnostic output enabled? */
	public boolean DEBUG = false;

	/** local debug flags */
	public int debugFlags;


	/**
	 * Constructor for DebugThread
	 */
	public DebugThread(String name) {
		super(name);
		this.name = name;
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
		// Unlike DebugObject, this form never adds the current thread name.
		if (DebugState.GLOBAL_DEBUG_ON && (DebugState.getDiagnosticFlags(objectname) & mask) > 0) {
			SessionConfig.logln(objectname + ": " + msg);
		}
	}

	/** Level two debug, static form */
 	public static void class_debug(String objectname, String msg) {
		if (DebugState.GLOBAL_DEBUG_ON && (DebugState.getDiagnosticFlags(objectname) & DebugMasks.DIAG_LEVEL2) > 0) {
			SessionConfig.logln(objectname + ": " + msg);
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
			SessionConfig.logln(name + ": " + msg);
		}
	}

	/**
	 * Set/modify the name for this object.
	 */
	public void debugName(String name) {
		this.name = name;
		if (DebugState.GLOBAL_DEBUG_ON) {
			updateDebugFlags();
		}
	}

	/**
	 * Set (true/false) debug enabled.
	 */
	public void debug(boolean on) {
		DEBUG = on;
	}

	/**
	 * Run the thread.
	 */
	public final void run() {
		// Exceptions and assertion failures thrown by threadMain are logged and the thread ends
		// normally.
		try {
			threadMain();
		}
		catch (Exception e) {
			SessionConfig.logln(prMessageFormat.format(prAccessor.getString("STR029"), new Object[]{name, e.toString()}));
			e.printStackTrace();
		}
		catch (EAssertFailure ex) {
			SessionConfig.logln(prMessageFormat.format(prAccessor.getString("STR030"), new Object[]{name, ex.toString()}));
			ex.printStackTrace();
		}
		catch (OutOfMemoryError e) {
			// don't rethrow in the Broker/System.exit immed.
			if (SessionConfig.IN_BROKER) {
				if (DEBUG) {
					debug("OutOfMemoryError in thread " + name + ": " + e);
					e.printStackTrace();
				}
				SessionConfig.logln(prAccessor.getString("STR180"));
				System.exit(-1);
			}
			else {
				SessionConfig.logln(prMessageFormat.format(prAccessor.getString("STR182"), new Object[]{name}));
				SessionConfig.logln(prAccessor.getString("STR181"));
			}
			// Outside the broker the error is rethrown so the thread still dies with it.
			throw e;
		}
	}

	/**
	 * Get flags associated with DebugThread, using the name as key.
	 * Also sets DEBUG, which indicates that level 2 diagnostics are enabled.
	 */
	private void updateDebugFlags() {
		// Unlike DebugObject, name is not null-checked before the lookup.
		debugFlags = DebugState.getDiagnosticFlags(name);
		debugFlags = DebugMasks.expandDiagnosticFlags(debugFlags);
		// DEBUG is reset from the flags, which overrides any earlier debug(boolean) call.
		DEBUG = ((debugFlags & DebugMasks.DIAG_LEVEL2) > 0);
	}

	/**
	 * Client-extensible main body of the DebugThread.
	 */
	public abstract void threadMain() throws Exception;

	public String toString() {
		return name;
	}
}
