package progress.message.jclient;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

/** Message handler for <code>Session</code>. */

class SessionMessageHandler

	implements IMessageHandler {

    // The session we work for

    private final Session session;

    SessionMessageHandler( Session s )  {

        session = s;

    } // create


    /**
     * Every message handed to this handler is ignored.
     */
    public void handleMessage(progress.message.zclient.Session ses, Envelope env) {

    } // handleMessage

} // SessionMessageHandler
