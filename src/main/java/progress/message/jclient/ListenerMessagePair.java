package progress.message.jclient;

import javax.jms.MessageListener;

/**
 * <code>Message</code> and <code>MessageListener</code> pair.
 */

final class ListenerMessagePair {

    /**
     * Both fields are package-visible and can change after construction.
     */
    MessageListener listener;
    
    Message message;
    
    /* Create the <code>ListenerMessagePair</code>.
     *
     * @param listener the message listener.
     * @param message the message.
     */

    ListenerMessagePair( MessageListener listener, Message message ) {

        this.listener = listener;
	this.message = message;

    } // create

} // ListenerMessagePair
