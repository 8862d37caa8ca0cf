package progress.message.jclient;

import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;

/** Message handler for <code>DurableSubscriber</code>. */

class DurableSubscriberNoOpHandler extends MessageHandler {

    private final DurableSubscriber durableSubscriber;

    /**
     * The subscriber reference is kept but not used by this handler. Guaranteed and without
     * auto-ack, so what it is given (messages arriving while the subscriber closes) is not
     * acknowledged and stays with the durable subscription.
     */
    DurableSubscriberNoOpHandler( DurableSubscriber durableSubscriber ) {

        super( null, true );
        setGuaranteed( true );
        this.durableSubscriber = durableSubscriber;

    } // create


    /**
     * Messages given to this handler are dropped without being acknowledged.
     */
    public void handleMessage( progress.message.zclient.Session ses, Envelope env ) {

    } // handleMessage

} // DurableSubscriberNoOpHandler
