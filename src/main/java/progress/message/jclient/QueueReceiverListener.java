package progress.message.jclient;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

/**
 * Passes received envelopes to the message queue of a queue receiver.
 */
class QueueReceiverListener implements IMessageHandler
{
  private final QueueReceiver receiver;

  /**
   *
   * @param rec the queue receiver
   */
  QueueReceiverListener (QueueReceiver rec)
  {
    receiver = rec;
  }

  /**
   * handle the envelope
   *
   * @param sess - session that originated the message
   * @param env  - message
   */
  public void handleMessage (progress.message.zclient.Session sess, Envelope env)
  {
    Message msg = null;
    
    try {
      msg = QueueReceiver.createMessage(receiver, env);
      // The outstanding count is decremented and the message enqueued under the queue lock, so
      // anyone holding that lock sees both change together. If createMessage throws, the
      // connection's exception listener is told, the message stays unacknowledged at the broker
      // and the count still goes down, as the broker counts it delivered.
      synchronized (receiver.messageQueue) {
        QueueReceiver.setOutstandingCount(receiver, QueueReceiver.getOutstandingCount(receiver) - 1);
        receiver.messageQueue.receiveMessage(msg);
      }
    } catch (JMSException ex) {
      synchronized (receiver.messageQueue) {
        QueueReceiver.setOutstandingCount(receiver, QueueReceiver.getOutstandingCount(receiver) - 1);
      }
      receiver.session.connection.notifyException(ex);
    }
  }
}
