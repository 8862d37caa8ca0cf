package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * A send that flow control did not let through.
 */
public class EFlowControlException extends EGeneralException
{
    public EFlowControlException(int errorId, String message)
    {
        // Keeps the caller's numeric error id together with the message.
        super(errorId, message);
    }
}
