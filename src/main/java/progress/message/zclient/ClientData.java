package progress.message.zclient;

/**
 * What a client tells the broker about itself in its hello. toString gives the form sent:
 * "clientHost=&lt;host&gt;;clientID=&lt;id&gt;;clientPreferences=&lt;preferences&gt;", a value
 * left unset being empty.
 */
public class ClientData
{
    private String clientHost;
    private String clientID;
    private String clientPreferences;

    public void setClientHost(String host)
    {
        clientHost = host;
    }

    public void setClientID(String id)
    {
        clientID = id;
    }

    public void setClientPreferences(String preferences)
    {
        clientPreferences = preferences;
    }

    public String toString()
    {
        // A null value is written as empty. With only the ID set to "abc", this gives
        // "clientHost=;clientID=abc;clientPreferences=".
        return "clientHost=" + text(clientHost) + ";clientID=" + text(clientID)
            + ";clientPreferences=" + text(clientPreferences);
    }

    private static String text(String s)
    {
        return s == null ? "" : s;
    }
}
