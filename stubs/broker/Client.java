// Part of the broker stand-in (see Broker): one client connection at the broker end.
package broker;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import progress.message.client.EInauthenticClient;
import progress.message.net.ProgressSocket;
import progress.message.util.ArrayUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ConnectData;
import progress.message.zclient.ConnectHandshaker;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.FlexDataOutputStream;
import progress.message.zclient.Job;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Mgram;
import progress.message.zclient.MgramBuffer;
import progress.message.zclient.Sender;
import progress.message.zclient.SenderBuffer;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.SubjectUtil;

/**
 * The broker end of one socket: runs the handshake with ConnectHandshaker in broker mode, then
 * reads frames and hands them to the broker. It extends the client's Connection only to be the
 * connection that ConnectHandshaker and Envelope.SenderSerialize write through; none of the
 * client machinery of Connection runs here.
 */
final class Client extends Connection implements Runnable {
    final Broker broker;
    /** The connection id, also the client id and the reply-address key of this connection. */
    final int id;
    String uid;
    String appId;
    /** Queue name to Broker.Receiver, and to Broker.Browser. */
    final Hashtable receivers = new Hashtable();
    final Hashtable browsers = new Hashtable();

    private ClientSecurityContext context;
    private OutputStream out;

    Client(Broker broker, ProgressSocket socket, int id) throws Exception {
        super("$BROKER$", null, new MessageHandler());
        this.broker = broker;
        this.id = id;
        this.socket = socket;
        out = socket.getOutputStream();
        sender = new Sender(this) {
            public void send(byte[] frame) {
                write(frame);
            }

            public void setMinSendPriority(int priority, int rootPriority) {
            }

            public void threadMain() {
            }
        };
    }

    public ClientSecurityContext getSecurityContext() {
        return context;
    }

    public void run() {
        try {
            MgramBuffer in = new MgramBuffer(socket.getInputStream());
            if (handshake(in))
                while (broker.handle(this, new Mgram(in, null, null)))
                    ;
        } catch (Exception e) {
            // the client went away or sent what cannot be read: it is dropped
        } finally {
            broker.remove(this);
            stop();
        }
    }

    /**
     * Hello, then the handshake: without a user list the broker disables security, with one it
     * runs the challenge/response on the user's password and refuses a failed login with an
     * ERROR frame.
     */
    private boolean handshake(MgramBuffer in) throws Exception {
        ConnectHandshaker handshaker = new ConnectHandshaker(this);
        if (!handshaker.isClientHello(new Mgram(in, null, null)))
            return false;
        write(ConnectHandshaker.buildBrokerHello());
        boolean secure = broker.hasUsers();
        handshaker.connectBroker(secure ? broker : null, false, secure);
        try {
            while (!handshaker.isDone())
                handshaker.handleConnectMgram(new Mgram(in, null, null));
        } catch (EInauthenticClient e) {
            write(Mgram.buildErrorMgram(Job.ERROR_GENERAL_SECURITY_ERR, 0, null, 0));
            return false;
        }
        uid = handshaker.getUid();
        appId = handshaker.getAppid();

        // the reply address: $ISYS.USERS.reply with this connection's id as the fourth code
        int[] prefix = SubjectUtil.computeMatchVector(SessionConfig.USERS_PREFIX + "."
                                                      + SessionConfig.REPLY_OP);
        byte[] address = new byte[SessionConfig.DIRECTED_ADDR_LENGTH];
        ArrayUtil.writeShort(address, 0, (short) SessionConfig.DIRECTED_SUBJ_NUM_LEVELS);
        ArrayUtil.writeInt(address, 2, prefix[0]);
        ArrayUtil.writeInt(address, 6, prefix[1]);
        ArrayUtil.writeInt(address, 10, SessionConfig.REPLY_SCODE);
        ArrayUtil.writeInt(address, 14, id);
        context = new ClientSecurityContext(null, uid, appId, id, false, false, null, null,
                                            ClientSecurityContext.NO_PARENT);
        context.setDirectedAddr(address);
        // getDirectedSubject's first and last parameters swap places in the subject
        String replySubject = SessionConfig.getDirectedSubject(uid, appId, Broker.NAME, Broker.NAME,
                                                               SessionConfig.REPLY_OP);
        context.setDirectedAddrString(replySubject);
        ConnectData success = new ConnectData(context, Broker.NAME, Broker.NAME, id);
        write(ConnectHandshaker.buildSuccessMgram(success));
        broker.add(this);
        return true;
    }

    /**
     * The connection a reply address leads to: the fourth code of the address.
     */
    static int replyKey(Mgram reply) {
        return ArrayUtil.readInt(reply.m_data, reply.m_da_loc + 14);
    }

    /**
     * Writes a frame whole, its expiry (if any) turned back into the time left.
     */
    void write(byte[] frame) {
        try {
            synchronized (out) {
                if (Mgram.hasTTE(frame)) {
                    out.write(frame, 0, 8);
                    out.write(Mgram.getCurrentTTL(frame));
                    out.write(frame, 16, frame.length - 16);
                } else
                    out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
            stop();
        }
    }

    /**
     * The frame of a message the broker itself sends.
     */
    byte[] frame(Envelope envelope) throws IOException {
        SenderBuffer buffer = new SenderBuffer();
        envelope.SenderSerialize(new FlexDataOutputStream(buffer), buffer, this, null);
        return buffer.getData();
    }

    /**
     * Closes the socket, which ends the reading thread.
     */
    void stop() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
