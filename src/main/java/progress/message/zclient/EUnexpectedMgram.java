package progress.message.zclient;

/**
 * The client received an mgram that it did not expect.
 */
public class EUnexpectedMgram extends Exception
{
    // Creates a new <code>EUnexpectedMgram</code> instance.
    public EUnexpectedMgram(Mgram mgram)
    {
        super();
        // The offending mgram is kept so callers can inspect it.
        this.mgram = mgram;
    }

    public Mgram getMgram()
    {
        return mgram;
    }

    private Mgram mgram;
}
