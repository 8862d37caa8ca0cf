package progress.message.jclient;

import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;

/**
 * Message handler that ignores all messages.
 */
class TopicSessionMessageHandler extends MessageHandler
{
  /**
   * Used for the temporary connection in TopicSession.unsubscribe. Every message it receives is
   * discarded, and the session field is not read here.
   */
  private final TopicSession session;

  /**
   *
   * @param sess the owning topic session
   */
  TopicSessionMessageHandler (TopicSession sess)
  {
    super();

    session = sess;
  }

  /**
   * handle the envelope
   *
   * @param sess - session that originated the message
   * @param env - message
   */
  public void handleMessage (progress.message.zclient.Session sess, Envelope env)
  {
  }
}
