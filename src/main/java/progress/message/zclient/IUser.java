package progress.message.zclient;

/**
 * The user registry a broker-side handshake checks client logins against.
 */
public interface IUser
{
    /**
     * @return the user with this name, or null if there is none
     */
    public ProgressPasswordUser getUser(String name);
}
