package progress.message.jclient;

import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;

/** Message handler for <code>QueueReceiver</code>. This handler will wake up
  * the <code>QueueReceiver</code> if it is waiting for a non-blocking ack. */

class QueueReceiverMessageHandler extends MessageHandler {

    /** The <code>QueueReceiver</code> to work for */
    private final QueueReceiver receiver;

    /** Create a new <code>QueueReceiverMessageHandler</code>. */
    QueueReceiverMessageHandler( QueueReceiver receiver ) {

        // No subject is bound here; the second argument is passed through to MessageHandler as
        // given.
        super( null, true );
        this.receiver = receiver;

    } // QueueReceiverMessageHandler

    /** Handle a received message. We check for queueEmpty and queueNotEmpty
      * messages coming from the broker as acks for prefetch requests. */
    public void handleMessage(progress.message.zclient.Session ses, Envelope env) {

        // Acks are told apart only by subject suffix, so any subject ending in ".queueEmpty" or
        // ".queueNotEmpty" is handled as an ack.
        String subject = env.getMessage().getSubject();

        if ( subject.endsWith( ".queueEmpty" ) ) {

            // The broker has no messages for us

            QueueReceiver.setNonBlockingNext( receiver, true );

            // The flag is cleared while holding the wait lock, so a receiver that checks it under
            // the same lock cannot miss this notify.
            synchronized( QueueReceiver.getWaitLock( receiver ) ) {

                QueueReceiver.setAwaitingAck( receiver, false );
                QueueReceiver.getWaitLock( receiver ).notify();

            } // synchronized

        } else if ( subject.endsWith( ".queueNotEmpty" ) ) {

            // The broker is shipping us a message

            QueueReceiver.setNonBlockingNext( receiver, false );

            // The outstanding count is raised before the receiver is woken, so the receiver
            // already counts the message the broker is about to ship.
            synchronized( QueueReceiver.getWaitLock( receiver ) ) {

                // The broker has messages, note it

                QueueReceiver.setAwaitingAck( receiver, false );

                // Also note that the broker is about to send us a message

                synchronized ( receiver.messageQueue ) {

                    // This update holds the message queue lock nested inside the wait lock; other
                    // code taking both locks must use the same order or risk deadlock.
                    QueueReceiver.setOutstandingCount( receiver, QueueReceiver.getOutstandingCount( receiver ) + 1 );

                }

                // Wake up the receiver

                QueueReceiver.getWaitLock( receiver ).notify();

            } // synchronized

        } else if ( subject.equals( "$SYS.client.brokerConnectionDropped" ) ) {

            // Mark the receiver closed and wake up a blocked receive() call

            synchronized ( receiver.getMessageQueue() ) {

                // closed is set while holding the queue monitor, so a thread waiting in receive()
                // sees it once it wakes.
                receiver.closed = true;

                receiver.getMessageQueue().notifyAll();

            } // synchronized

            // A dropped connection is also treated as an empty-queue ack, so a receiver waiting
            // for a prefetch reply stops waiting.
            QueueReceiver.setNonBlockingNext( receiver, true );

            synchronized( QueueReceiver.getWaitLock( receiver ) ) {

                QueueReceiver.setAwaitingAck( receiver, false );
                // No broker ack follows a dropped connection; this notify stands in for one.
                QueueReceiver.getWaitLock( receiver ).notify(); // faked ack

            } // synchronized

        } else {

            // Any other message is ignored

        } // else

        // Done with it

        env.handlerDone( QueueReceiver.getMessageHandler( receiver ).isGuaranteed(),
                         false );

    } // handleMessage

} // QueueReceiverMessageHandler
