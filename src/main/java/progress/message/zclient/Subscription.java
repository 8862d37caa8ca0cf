package progress.message.zclient;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;

/**
 * A subscription of a connection to a subject expression at the broker. It starts UNINITIALIZED;
 * setDeliveryLabel sends the subscribe request, cancel and unsubscribe send the unsubscribe
 * request. The broker answers a subscribe with <code>boolean ok</code>, followed by
 * <code>UTF reason</code> when it refuses the expression.
 */
public class Subscription extends Job
{
    private Connection connection;
    private String subjectName;
    Label label;

    Subscription(Connection connection, String subjectName)
    {
        this.connection = connection;
        this.subjectName = subjectName;
        // Only start moves it to RUNNING, and only unsubscribe to SUCCESS.
        status = UNINITIALIZED;
    }

    public String getSubjectName()
    {
        return subjectName;
    }

    /**
     * Registers the subscription with the broker under the given delivery label. A persistent
     * label makes it durable: the broker keeps it, and what is published to it, after this
     * connection goes.
     */
    public void setDeliveryLabel(Label label) throws EGeneralException
    {
        Session session = connection.getDefaultSession();
        Message reply = session.request(session.createSubscribeMessage(subjectName, label));
        try
        {
            // The reason is read only when the broker refuses.
            if (!reply.readBoolean())
                throw new EInvalidSubjectSyntax(reply.readUTF());
        }
        catch (EGeneralException e)
        {
            // Rethrown as it is, so only read failures are wrapped as ENetworkFailure.
            throw e;
        }
        catch (IOException e)
        {
            throw new ENetworkFailure(151, e.toString());
        }
        // Kept only after the broker accepts, so start resubmits the last accepted label.
        this.label = label;
    }

    /**
     * Ends the subscription at the broker, durable or not.
     */
    public void cancel() throws EGeneralException
    {
        unsubscribe(true);
    }

    /**
     * @param wait true to wait for the broker's answer, false to only send the request
     */
    public void unsubscribe(boolean wait) throws EGeneralException
    {
        Session session = connection.getDefaultSession();
        Message request = session.createUnsubscribeMessage(subjectName);
        // If request throws, the subscription stays registered locally and the status is
        // unchanged.
        if (wait)
            session.request(request);
        else
            session.publish(request, Session.ASYNC, false);
        // With wait false this runs without any broker answer.
        connection.removeSubscription(subjectName);
        setStatus(SUCCESS);
    }

    /**
     * Submits the subscription again with its last label.
     */
    public void start() throws EGeneralException
    {
        // Without an accepted label a default Label is used. A refusal throws before RUNNING is
        // set.
        setDeliveryLabel(label == null ? new Label() : label);
        setStatus(RUNNING);
    }

    public void suspend()
    {
    }
}
