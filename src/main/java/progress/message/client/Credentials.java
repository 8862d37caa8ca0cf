package progress.message.client;

import progress.message.zclient.Principal;

/**
 * A user name and password that a connection logs in with.
 */
public class Credentials implements Principal {
    /**
     * Both are stored as given, with no null check, so getName and getPassword may return null.
     */
    private String uid;
    private String pwd;

    /**
     * @param uid the user name, or null
     * @param pwd the password, or null
     */
    public Credentials(String uid, String pwd) {
        this.uid = uid;
        this.pwd = pwd;
    }

    public String getName() {
        return uid;
    }

    public String getPassword() {
        return pwd;
    }
}
