package progress.message.jclient;

/**
 * This thread causes <code>Session.run()</code> to be run in a separate
 * thread.
 */

final class SessionDeliveryThread
	extends Thread {
    
    // the <code>Session</code> we work for

    private final Session session;

    SessionDeliveryThread( Session s ) {
        
        // The thread name is fixed, so every session's delivery thread has the same name.
        super( "JMS Session Delivery Thread" );

	session = s;

    } // create

    public void run() {

        // The thread ends when Session.run() returns.
        session.run();

    } // run

} // SessionDeliveryThread
