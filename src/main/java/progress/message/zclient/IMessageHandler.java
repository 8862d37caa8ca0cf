package progress.message.zclient;

/**
 * Receives the envelopes delivered to the subjects it is bound to.
 */
public interface IMessageHandler
{
    public void handleMessage(Session session, Envelope envelope);
}
