package progress.message.zclient;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Abstract class for message sender threads.
 */
public abstract class Sender extends DebugThread {
    protected OutputStream outputStream;
    protected boolean killRequested;
    // The following is used to check the state of the conn.sender
    // queue of prim. obj. It's true if there are msg's in the queue.
    public boolean m_msgEnqueued = true;
    // Lock used to synchronize the state of the connection's
    // sender queue of prim. objs.
    public Object m_enqueuedLock = new Object();
    protected boolean blocked = false;

    protected Object stateLock = new Object();

    public Sender(String debugName, BaseConnection connection)
        throws IOException {
        super(debugName + " " + connection);
    }

    public Sender(BaseConnection connection) throws IOException {
        super("Sender " + connection);
    }

    /**
     * With block, sets killRequested, wakes threads waiting on this object, and waits for the
     * thread to end. join waits on this same monitor, so kill's lock is released meanwhile.
     */
    public synchronized void kill(boolean block) throws InterruptedException {
        if (block){
            killRequested = true;
            // if we are blocked, this will unblock us
            notifyAll();
            if(isAlive()) join();
        }
        else{
            // The non-blocking path returns at once and relies on the interrupt alone;
            // killRequested is not set.
            interrupt();
            notifyAll();
        }
    }

    abstract public void send(byte[] data);
    abstract public void setMinSendPriority(int priority, int rootPriority);
}
