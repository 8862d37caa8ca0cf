package progress.message.zclient;

/**
 * The constructor is package-private, so only this package creates it.
 */
public class ENoTrackingNum extends Exception
{
    // Creates a new <code>ENoTrackingNum</code> instance.
    ENoTrackingNum()
    {
        super();
    }

}
