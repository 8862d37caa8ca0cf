package progress.message.zclient;

/**
 * Handles the replies addressed to this client's reply subject: the tracking number at the end of
 * the reply address names the request (an EnvelopeJob, answered once) or the solicitation
 * (answered any number of times) that the reply belongs to.
 */
class InternalMessageHandler implements IMessageHandler
{
    public void handleMessage(Session session, Envelope envelope)
    {
        int tracking;
        try
        {
            tracking = envelope.getReplyTracking();
        }
        catch (ENoTrackingNum e)
        {
            // A reply without a tracking number cannot name a request, so it is dropped.
            return;
        }

        Job request = session.getConnection().takeRequest(tracking);
        // Anything other than an EnvelopeJob or a Solicitation, null included, leaves the reply
        // unhandled.
        if (request instanceof EnvelopeJob)
            ((EnvelopeJob) request).deliver(envelope);
        else if (request instanceof Solicitation)
            ((Solicitation) request).deliver(envelope);
    }
}
