package progress.message.zclient;

import progress.message.resources.prMessageFormat;

/**
 * Exception indicating that an mgram version conflicts with the specification.
 */
public class EMgramVersionMismatch extends EMgramFormatError
{
    /**
     * Constructor that just takes a single byte argument, the version found
     * in the header that is in violation of the mgram specification.
     *
     */
    public EMgramVersionMismatch(byte problemVersion)
    {
        // The version is formatted as a signed byte, so values above 127 show as negative.
        super(prMessageFormat.format(new String(prAccessor.getString("STR031")), new Object[]{Byte.toString(problemVersion)}));
        this.version = problemVersion;
    }


    /**
     * Returns the problematic mgram version number.
     *
     * @return the problematic mgram version number.
     */
    public byte getVersion()
    {
        return version;
    }


    // The mgram version in which this violation occurred.
    byte version;
}
