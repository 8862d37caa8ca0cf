package progress.message.zclient;

import progress.message.net.ISocket;

/**
 * What the handshake needs of either end of a connection: the socket it runs on and the sender
 * that writes its frames. The client's Connection extends it; a broker end may extend it too.
 */
public abstract class BaseConnection
{
    /** The socket, set once it is open. */
    protected ISocket socket;

    /** The thread that writes this connection's frames. */
    protected Sender sender;

    /**
     * Null until a subclass opens the socket.
     */
    public ISocket getSocket()
    {
        return socket;
    }

    /**
     * Null until a subclass sets the sender.
     */
    public Sender getSender()
    {
        return sender;
    }
}
