package progress.message.zclient;

import java.security.SecureRandom;

/**
 * The one SecureRandom the client draws nonces, keys and random names from.
 */
public class ProgressSecureRandom extends SecureRandom
{
    /**
     * Created when the class loads; every caller shares this one generator.
     */
    private static final ProgressSecureRandom theInstance = new ProgressSecureRandom();

    /**
     * Private so theSecureRandom is the only way to get the generator.
     */
    private ProgressSecureRandom()
    {
    }

    public static ProgressSecureRandom theSecureRandom()
    {
        return theInstance;
    }
}
