package progress.message.zclient;

/**
 * Diagnostic mask definitions.
 */
public class DebugMasks
{
	/** Report all incoming and outgoing messages */
	public static final int DIAG_MGRAM = 1;
	
	/** Report statistics */
	public static final int DIAG_STATS = 2;
	
	/** Diagnostic on idle timeout pings */
	public static final int DIAG_IDLE_TIMEOUT = 4;
	
	/** Diagnostic on PTP flow control operations */
	public static final int DIAG_PTP_FLOW_CTRL_OPS = 8;
	
	/** Diagnostic on PTP and peering global routing operations */
	public static final int DIAG_PTP_GLOBAL_ROUTING_OPS = 16;
	
	/** Standard level 0 diagnostics */
	public static final int DIAG_LEVEL0 = 32;
	
	/** Additional level 1 diagnostics */
	public static final int DIAG_LEVEL1 = 64;
	
	/** Excessive/verbose, level 2 diagnostics */
	public static final int DIAG_LEVEL2 = 128;

	/** Report acks and expected acks */
	public static final int DIAG_ACK = 256;
        
	/** Queue ENQUEUE operations mask */
	public static final int DIAG_ENQUEUE_OPS = 0x01;
	/** Queue DEQUEUE operations mask */
	public static final int DIAG_DEQUEUE_OPS = 0x02;
	/** Queue REENQUEUE operations mask */
	public static final int DIAG_REENQUEUE_OPS = 0x04;
	/** Queue BROWSE operations mask */
	public static final int DIAG_BROWSE_OPS = 0x08;
	/** Queue SELECTOR operations mask */
	public static final int DIAG_SELECTOR_OPS = 0x10;
	/** Queue CLEAR operations mask */
	public static final int DIAG_CLEAR_OPS = 0x20;
	/** Queue MEMORY operation mask */
	public static final int DIAG_MEMORY_OPS = 0x40;
	/** Queue EXPIRATION operation mask */
	public static final int DIAG_EXPIRATION_OPS = 0x80;
	

	/**
	 * Builds a mask containing any levels implied by higher levels.
	 */
	protected static int expandDiagnosticFlags(int mask) {
		// Each level implies the ones below, e.g. a mask of 128 becomes 128|64|32 = 224.
		if ((mask & DIAG_LEVEL2) > 0) {
			mask |= DIAG_LEVEL1;
		}
		// This runs after the level 2 step, so a level 1 bit added there also pulls in level 0.
		if ((mask & DIAG_LEVEL1) > 0) {
			mask |= DIAG_LEVEL0;
		}
		return mask;
	}

}
