package progress.message.jclient;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

/**
 * Sets the browse-ended flag of a queue browser on each message, and wakes its enumeration.
 */
class EndOfBrowseHandler implements IMessageHandler
{
  private final QueueBrowser browser;

  /**
   *
   * @param br the queue browser
   */
  EndOfBrowseHandler (QueueBrowser br)
  {
    browser = br;
  }

  /**
   * handle the envelope
   *
   * @param sess - session that originated the message
   * @param env - message
   */
  public void handleMessage (progress.message.zclient.Session sess, Envelope env)
  {
    // Any message, whatever its content, sets the flag. The session and envelope are ignored.
    QueueBrowser.setBrowseEnded(browser, true);
    // a hasMoreElements waiting for a message learns at once that none will come
    synchronized (browser.messageBuffer) {
      browser.messageBuffer.notifyAll();
    }
  }
}
