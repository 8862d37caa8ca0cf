package progress.message.util;

import java.io.DataOutputStream;

import progress.message.util.jclient.StreamMessageOutputStream;

/**
 * Writes message property values as a type byte plus the value, in the encoding of the stream
 * message body; TypedInputStream reads them back.
 */
public class TypedOutputStream extends StreamMessageOutputStream
{
    public TypedOutputStream(DataOutputStream out)
    {
	// All encoding is inherited unchanged from StreamMessageOutputStream.
	super(out);
    }
}
