package progress.message.zclient;

import progress.message.client.ESecurityGeneralException;

/**
 * Security attributes asked for a transmission role or leg they do not apply to.
 */
public class ESecurityInvalidLogistics extends ESecurityGeneralException
{
    public ESecurityInvalidLogistics()
    {
        // Carries no text of its own; the type alone names the error.
        super();
    }
}
