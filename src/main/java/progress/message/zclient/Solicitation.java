/*
 * Tracks an outstanding request made on a connection and routes each reply to the message handler
 * currently assigned. The tracking number from setTracking identifies it to the connection when
 * cancelling and also gives solicitId. start and suspend are not supported.
 */
package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.ENotImplemented;
import progress.message.client.EParameterIsNull;
import progress.message.client.EUnusableConnection;

public class Solicitation extends Job {
    
    private Connection connection;
    private Envelope envelope;
    private MessageHandler messageHandler;
    private String solicitId;
    private int tracking;

    Solicitation(Connection connection, Envelope envelope, MessageHandler handler) {
        this.connection = connection;
        this.envelope = envelope;
        messageHandler = handler;
        // A solicitation starts out running; cancel later sets the status to 0.
        status = RUNNING;
    }

    /**
     * Registers the handler with the connection first, so if that throws, the previous handler
     * stays assigned.
     */
    public void assignMessageHandler(MessageHandler handler) throws EParameterIsNull, EUnusableConnection, EGeneralException {
        connection.addMessageHandler(handler);
        messageHandler = handler;
    }

    public synchronized void cancel() {
        // The mask reads the int tracking number as unsigned, so a tracking value of -1 is passed
        // as 4294967295.
        connection.removeSolicitation(tracking & 0xffffffffL);
        setStatus(0);
    }

    public String getSolicitId() {
        return solicitId;
    }

    public int getTracking() {
        return tracking;
    }

    void deliver(Envelope reply) {
        // Replies go to whichever handler was assigned most recently.
        messageHandler.dispatchToSelf(reply);
    }

    void setTracking(int i) {
        tracking = i;
        // solicitId is the signed decimal form, so a tracking value of -1 gives "-1".
        solicitId = Integer.toString(i);
    }

    public void start() {
        throw new ENotImplemented("Solicitation.start()");
    }

    public void suspend() {
        throw new ENotImplemented("Solicitation.stop()");
    }
}
