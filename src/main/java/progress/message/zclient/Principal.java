package progress.message.zclient;

/**
 * An identity that has a name: a user, a group or a set of credentials.
 */
public interface Principal
{
    /**
     * The name is all this interface requires of an identity.
     */
    public String getName();
}
