package progress.message.zclient;

/**
 * Hands out the stream handles principals are serialized under.
 */
public interface ISecurityCache
{
    /**
     * The returned handle is the one a principal is serialized under.
     */
    public int assignStreamHandle();
}
