/*
 * Turns each browsed envelope from the broker into a message, appends it to the browser's buffer,
 * lowers the browser's outstanding count and wakes threads waiting on that buffer.
 */
package progress.message.jclient;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

/** Message handler for <code>QueueBrowser</code>. */

class QueueBrowserMessageHandler

	implements IMessageHandler {

    private final QueueBrowser queueBrowser;

    QueueBrowserMessageHandler( QueueBrowser queueBrowser ) {

        this.queueBrowser = queueBrowser;

    } // create


    public void handleMessage( progress.message.zclient.Session ses, Envelope env ) {

        Message msg = null;

        try {

            msg = QueueBrowser.wrapMessage( queueBrowser, env );

            // Holding the buffer's monitor makes the enqueue, the count change and the notifyAll
            // one step, so the buffer's waiting methods see all three at once.
            synchronized ( queueBrowser.messageBuffer ) {

                queueBrowser.messageBuffer.enqueue( msg );

                QueueBrowser.setOutstanding( queueBrowser, QueueBrowser.getOutstanding( queueBrowser ) - 1 );

                queueBrowser.messageBuffer.notifyAll();

            } // synchronized

        } catch ( JMSException jmsEx ) {

            // ignored

        } finally {

            // Runs whether or not wrapping succeeded; after a JMSException, msg is still null
            // here.
            queueBrowser.acknowledge( msg );

        } // finally

    } // handleMessage

} // QueueBrowserMessageHandler
