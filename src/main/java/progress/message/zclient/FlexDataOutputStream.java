package progress.message.zclient;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * DataOutputStream whose underlying output stream can be replaced
 * after construction.
 */

public class FlexDataOutputStream extends DataOutputStream
{
    public FlexDataOutputStream(OutputStream out)
    {
	super(out);
    }

    /**
     * Allow resetting of the output stream.
     */
    public void setOutput(OutputStream newOut)
    {
	// out is the protected field of FilterOutputStream, so later writes go to newOut; the written
	// count is not reset.
	this.out = newOut;
    }

}
