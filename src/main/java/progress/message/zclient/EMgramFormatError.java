package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * An mgram that does not follow the mgram format.
 */
public class EMgramFormatError extends EGeneralException
{
    public EMgramFormatError(String message)
    {
        // Passes the text describing the bad mgram on unchanged.
        super(message);
    }
}
