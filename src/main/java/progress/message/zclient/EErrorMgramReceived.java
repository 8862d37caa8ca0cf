package progress.message.zclient;

/**
 * The client received an error response mgram.
 */
public class EErrorMgramReceived extends Exception
{
    // Creates a new <code>EErrorMgramReceived</code> instance.
    public EErrorMgramReceived(Mgram mgram)
    {
        super();
        // The mgram is stored without copying; no message text is given to Exception.
        this.mgram = mgram;
    }
	
    public Mgram getMgram()
    {
        return mgram;
    }

    private Mgram mgram;
}
