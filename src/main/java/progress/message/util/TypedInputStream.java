package progress.message.util;

import java.io.DataInputStream;

import progress.message.util.jclient.StreamMessageInputStream;

/**
 * Reads the property values written by TypedOutputStream; readObject gives back an object of
 * the type that was written.
 */
public class TypedInputStream extends StreamMessageInputStream
{
    public TypedInputStream(DataInputStream in)
    {
	// All decoding is inherited unchanged from StreamMessageInputStream.
	super(in);
    }
}
