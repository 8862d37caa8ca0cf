package progress.message.zclient;

import java.io.IOException;

/**
 * Listener is the abstract base class that defines the
 * methods that all Listener classes must implement.
 *
 */
public abstract class Listener extends DebugThread
{
	/** Shared empty byte array. */
	protected static final byte[] EMPTY_BYTES = new byte[0];
	/** Each listener is associated with it's own MgramBuffer for reading messages. */
	protected MgramBuffer buffer;
	
	protected Listener(String name, BaseConnection conn) throws IOException  {
		// The connection's toString is added to the name, which is the key for the diagnostic
		// flags.
		super(name+" "+conn);
	}
}
