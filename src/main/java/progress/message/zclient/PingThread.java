/*
 * Runs a loop that pings the broker whenever the sender state reports itself blocked, using the
 * connection of the sender's first channel queue. Each round registers a publication under a fresh
 * tracking number, sends a ping request carrying that number, and waits up to the controller's
 * timestamp for the publication to complete. A timeout closes every channel unless the sender was
 * suspended meanwhile. Interruption ends the loop and clears the listener's ping state.
 */
package progress.message.zclient;

import progress.message.client.ETimeout;
import progress.message.util.ArrayUtil;

class PingThread implements Runnable {

  private final ClientSender sender;
  boolean debug;
  SenderState controller;

  PingThread(ClientSender s, SenderState ctrl) {
    sender = s;
    debug = false;
    controller = ctrl;
  }

  public void run() {

  	if (debug) System.out.println("starting the ping thread ...");

    ClientSenderBuffers buffers = (ClientSenderBuffers)
                         ClientSender.getChannelQueues(sender).elementAt(0);

    Connection connection = buffers.m_connection;
    // Ping state is switched on once here and switched off only when the loop ends on
    // interruption.
    connection.getClientListener().setPingState(true);

    while (true) {
      try {
        long stopTime;

        // Holding the controller's monitor lets wait release it until another thread signals that
        // the sender has become blocked.
        synchronized (controller) {

          while (!controller.isBlocked()) controller.wait();

          if (debug) System.out.println("pinging the broker");
  
          long ping_number = connection.nextTracking();
          if (debug) System.out.println("ping tracking number is "+ping_number);
          
          Publication pub = new Publication(connection,null);

          // Registering before the send means the publication is already known under this number
          // when a reply can arrive.
          connection.registerPublication (ping_number, pub);

          //ENCODE PUBLICATION MANAGER NUMBER INTO EMPTY MSG
          byte[] data = new byte[8];
          // The 8-byte payload holds only the tracking number.
          ArrayUtil.writeLong(data, 0, ping_number);
  
          // Clearing suspension makes a later timeout close the channels; if another thread
          // suspends the sender before then, they stay open.
          ClientSender.setSuspended(sender, false);
          sender.send(Mgram.buildPingRequest(data, 0));
  
          if (debug) System.out.println("waiting for ping response from the broker");
          // stopTime is fixed before the wait, so a whole round lasts about one timestamp: with
          // 5000 and a reply after 1200 ms, the sleep below is about 3800 ms.
          stopTime = System.currentTimeMillis() + controller.getTimestamp();
          try {
            //----------------------------------------------
            // Wait for ack
            //----------------------------------------------
            pub.joinMillis(controller.getTimestamp());
            if (debug) System.out.println("received ping response from the broker");
          } catch (ETimeout t) {
            if (debug) System.out.println("ping request timed out after "+controller.getTimestamp()+" milliseconds");
            if (ClientSender.isSuspended(sender) == false) {
              ClientSender.closeAllChannelsOf(sender);
              Thread.currentThread().stop();  // Die
            }
          } catch (Exception e) {
            if (debug) e.printStackTrace();
          }
        }
        // After a timed-out wait this is at or below zero, so the next check follows at once.
        long sleepTime = stopTime - System.currentTimeMillis();
        if (sleepTime > 0) Thread.sleep(sleepTime);

      } catch (InterruptedException ie) {
        // InterruptedException from wait, sleep or the join lands here.
        connection.getClientListener().setPingState(false);
        break;
      }
    }
  }
}
