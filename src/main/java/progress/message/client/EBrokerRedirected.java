package progress.message.client;

/**
 * Thrown when the broker sends the client on to another broker.
 */
public class EBrokerRedirected extends EGeneralException {
    private String newBrokerURL;

    public EBrokerRedirected(String newBrokerURL) {
        super("Redirected to " + newBrokerURL);
        // The URL is also kept on its own, so callers can reconnect without parsing the message
        // text.
        this.newBrokerURL = newBrokerURL;
    }

    /**
     * Returns the URL of the broker to connect to instead.
     */
    public String getNewBrokerURL() {
        return newBrokerURL;
    }
}
