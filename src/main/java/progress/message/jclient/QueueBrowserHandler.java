package progress.message.jclient;

import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;

/** Message handler for <code>QueueBrowser</code>. */

class QueueBrowserHandler extends MessageHandler {

    private final QueueBrowser queueBrowser;

    /** Create a new <code>QueueBrowserHandler</code>. */

    QueueBrowserHandler( QueueBrowser queueBrowser ) {

        // No subject is bound here; the second argument is passed through to MessageHandler as
        // given.
        super( null, true );

        this.queueBrowser = queueBrowser;

    } // QueueBrowserHandler


    public void handleMessage( progress.message.zclient.Session ses, Envelope env ) {

        // Messages not bound to the browse or end-of-browse handlers are ignored.

    } // handleMessage

} // QueueBrowserHandler
