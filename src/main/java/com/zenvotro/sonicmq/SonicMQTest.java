/*
 * A Swing test window that joins a named message stream and then sends text, request/reply and
 * timed byte batches through it. The constructor lays out the widgets, builds the stream factory
 * and opens a "streams" naming subcontext. The Connect button then looks up or creates the stream,
 * makes a publisher and a subscriber, and announces the user. Buttons reach the send, request and
 * batch paths through actionPerformed by action command, and each of those returns at once until
 * connect has set m_publisher.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_BytesMessage;
import com.zenvotro.gxo.GMS_Destination;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamFactory;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GND_Collection;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.util.misc.LogManager;
import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Test application for gxo-gms-sonicmq
 */
public class SonicMQTest extends JFrame implements ActionListener {
    JLabel jLabel1 = new JLabel();
    XYLayout xYLayout1 = new XYLayout();
    JTextField m_topicName = new JTextField();
    JButton m_connectButton = new JButton();
    JTextField m_sendText = new JTextField();
    JLabel jLabel2 = new JLabel();
    JScrollPane jScrollPane1 = new JScrollPane();
    JTextArea m_display = new JTextArea();
    JList m_userList = new JList();
    JLabel jLabel3 = new JLabel();
    JLabel jLabel4 = new JLabel();
    JTextField m_userIDField = new JTextField();
    /**
     * Backs m_userList. Row 0 is always "ALL", added in jbInit, and the index-0 checks in
     * sendMessage and batchMessage depend on that. Later rows are user IDs. The model is also
     * handed to TestListener.
     */
    DefaultListModel m_userListModel = new DefaultListModel();

    /**
     * m_stream, m_publisher and m_subscriber stay null until connect succeeds. m_factory and
     * m_initialContext are set once in busInit.
     */
    protected GMS_Stream m_stream;
    protected GMS_StreamPublisher m_publisher;
    protected GMS_StreamSubscriber m_subscriber;
    protected GMS_StreamFactory m_factory;
    protected GND_Collection m_initialContext;

    JScrollPane jScrollPane2 = new JScrollPane();
    JLabel jLabel5 = new JLabel();
    JCheckBox m_excludeBox = new JCheckBox();
    JButton m_requestButton = new JButton();
    JButton m_batchButton = new JButton();
    /**
     * Construct the frame
     */
    public SonicMQTest() {
        // This FlowLayout is replaced by xYLayout1 inside jbInit.
        getContentPane().setLayout(new FlowLayout());
        try  {
            jbInit();
            // Runs after jbInit so its status line goes into the laid-out display. Any exception
            // from either call is only printed, and the frame is still built.
            busInit("client 1");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void 	actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd.equals("connect")) {
            try{
                connect();
            } catch(Exception ex){
                // No newline follows, so the next status text continues on the same line of the
                // display.
                m_display.append("Error");
                LogManager.err("Test" , "Can't connect" , ex);
            }
        } else if (cmd.equals("send")) {
            sendMessage();
        } else if (cmd.equals("request")) {
            requestMessage();
        } else if (cmd.equals("batch")){
            batchMessage();
        }
    }

    /**
     * Do connect
     */
    protected void connect() throws Exception {
        m_display.append("Connecting.....");

        // Both properties are set on the factory before createStream, and they are reset from the
        // field each time Connect is pressed.
        m_factory.setProperty("userid", m_userIDField.getText());
        m_factory.setProperty("host", "broker.example");

        // Names resolve inside the "streams" subcontext, because busInit replaced the root context
        // with it. A stream already bound under the topic name is reused, and a new one is created
        // and bound only when lookup returns null.
        m_stream = (GMS_Stream) m_initialContext.lookupXO(m_topicName.getText());
        if(m_stream == null) {
            m_stream = m_factory.createStream(m_topicName.getText(),null);
            m_initialContext.bindXO(m_topicName.getText() , m_stream);
        }

        m_publisher  = m_stream.createPublisher();
        m_subscriber = m_stream.createSubscriber();

        // Incoming messages go to TestListener, which receives the display, the user list model
        // and this frame.
        m_subscriber.setMessageListener(new TestListener(m_display , m_userListModel , this));

        // Sent only once the publisher exists, since sendJoinMessage returns early while
        // m_publisher is null.
        sendJoinMessage('J');

        m_display.append("Connected\n");
    }

    protected void requestMessage() {
        if(m_publisher == null) return;
        try
            {
                GMS_TextMessage msg = (GMS_TextMessage) m_publisher.createMessage(GMS_Message.MSGTYPE_MINOR, GMS_Message.BODYTYPE_TEXT);
                msg.setText("Hello");

                m_display.append("Round trip time: ");
                // Timing covers only the blocking request call, not building the message.
                long starttime = System.currentTimeMillis();
                // Targets buildDestination even when "ALL" is selected. The call passes 1000 as
                // its wait limit and returns a reply, or null when none arrives.
                msg = (GMS_TextMessage) m_publisher.request(msg , buildDestination() , 1000);
                // Converts elapsed milliseconds to seconds; for example, 250 ms prints "0.25
                // seconds".
                m_display.append(String.valueOf((float)(System.currentTimeMillis() - starttime)/1000)+" seconds\n");

                if(msg != null)
                    m_display.append("Got Response: "+msg.getText()+"\n");
                else
                    m_display.append("Response Timedout");
            }catch (GXO_Exception e) {
                LogManager.err("--" , "Unable to request message" ,e);
            }
    }

    /**
     * Send join message
     */
    protected void sendJoinMessage(char state) {
        try {
            if(m_publisher == null) return;
            GMS_ObjectMessage msg = (GMS_ObjectMessage) m_publisher.createMessage(GMS_Message.MSGTYPE_MINOR, GMS_Message.BODYTYPE_OBJECT);
            // A char plus a String concatenates, so state 'J' with user ID "1" sends the object
            // "J1".
            msg.setObject(state+m_userIDField.getText());
            m_publisher.broadcast(msg);
            // Each call adds the user's own ID to the local list with no duplicate check, so
            // connecting twice lists it twice.
            m_userListModel.addElement(m_userIDField.getText());
        } catch (GXO_Exception e) {
            LogManager.err("Test" , "Can't create or broadcast" , e);
        }
    }

    protected GMS_Destination buildDestination() {
        // getSelectedIndex returns the lowest selected row, or -1 when nothing is selected. With
        // -1 the loop has no indices to visit, and an empty selector is returned.
        int[] selected = m_userList.getSelectedIndices();
        GMS_MulticastDestinationSelector dst = new GMS_MulticastDestinationSelector();
        // When "ALL" is the lowest selected row, the other selected users are ignored and the
        // selector stays empty.
        if(m_userList.getSelectedIndex() != 0){
            // Checked once, so every selected user is either included or excluded, never a mix.
            boolean excluded = m_excludeBox.isSelected();
            for(int i = 0 ; i < selected.length ; i++){
                String userName = (String) m_userListModel.getElementAt(selected[i]);
                if(!excluded)
                    dst.includeUser(new UserIDImpl(userName));
                else
                    dst.excludeUser(new UserIDImpl(userName));
            }
        }
        return dst;
    }

    protected void sendMessage() {
        if(m_publisher == null) return;
        try {
            GMS_TextMessage msg = (GMS_TextMessage) m_publisher.createMessage(GMS_Message.MSGTYPE_MINOR, GMS_Message.BODYTYPE_TEXT);
            msg.setText(m_sendText.getText());
            // Row 0 selected broadcasts to everyone. Any other selection, including none, sends to
            // the selector from buildDestination.
            if(m_userList.getSelectedIndex() == 0)
                m_publisher.broadcast(msg);
            else
                m_publisher.sendMessage(msg , buildDestination());
            m_display.append("Sent: "+m_sendText.getText()+'\n');
        } catch (GXO_Exception e) {
            LogManager.err("Test" , "Can't create or broadcast" , e);
        }
    }

    protected void busInit(String userID) throws Exception {
        // Set before the factory and context exist, so their setup runs at this log level.
        LogManager.setLevel(10);

        m_factory = new GMS_StreamFactoryImpl();

        // init context
        ContextManager.setContextManager(new ContextManager());
        m_initialContext = new GND_InitialContext();
        // From here m_initialContext refers to the "streams" subcontext, not the root. connect
        // binds and looks up stream names relative to it.
        m_initialContext = (GND_Collection) m_initialContext.createSubcontext("streams");

        m_display.append("Bus Initialized\n");
    }

    protected void jbInit() throws Exception {
        jLabel1.setText("Topic");
        getContentPane().setLayout(xYLayout1);
        m_topicName.setText("test");
        m_connectButton.setText("Connect");
        jLabel2.setText("Send:");
        jLabel3.setBorder(BorderFactory.createEtchedBorder());
        jLabel3.setText("Users");
        jLabel4.setText("User ID");
        m_userIDField.setText("1");
        xYLayout1.setWidth(393);
        xYLayout1.setHeight(270);
        jLabel5.setBorder(BorderFactory.createEtchedBorder());
        jLabel5.setText("Topic Messages");
        m_excludeBox.setText("Exclude");
        m_requestButton.setText("Request");
        m_batchButton.setText("Batch");
        getContentPane().add(jLabel1, new XYConstraints(14, 10, 55, -1));
        getContentPane().add(m_topicName, new XYConstraints(50, 9, 73, -1));
        getContentPane().add(m_connectButton, new XYConstraints(288, 9, 82, 22));
        getContentPane().add(m_sendText, new XYConstraints(8, 229, 224, 25));
        getContentPane().add(jLabel4, new XYConstraints(132, 11, -1, -1));
        getContentPane().add(m_userIDField, new XYConstraints(184, 9, 75, -1));
        getContentPane().add(jScrollPane2, new XYConstraints(8, 87, 97, 115));
        getContentPane().add(jScrollPane1, new XYConstraints(126, 61, 258, 142));
        getContentPane().add(jLabel5, new XYConstraints(126, 39, 259, -1));
        getContentPane().add(jLabel2, new XYConstraints(10, 207, -1, -1));
        getContentPane().add(jLabel3, new XYConstraints(10, 37, 97, -1));
        getContentPane().add(m_excludeBox, new XYConstraints(18, 59, -1, -1));
        getContentPane().add(m_batchButton, new XYConstraints(325, 228, -1, -1));
        getContentPane().add(m_requestButton, new XYConstraints(235, 227, 87, -1));
        jScrollPane1.getViewport().add(m_display, null);
        jScrollPane2.getViewport().add(m_userList, null);
        addWindowListener(new Cleaner(this));

        m_connectButton.setActionCommand("connect");
        m_connectButton.addActionListener(this);
        m_requestButton.setActionCommand("request");
        m_requestButton.addActionListener(this);
        m_batchButton.setActionCommand("batch");
        m_batchButton.addActionListener(this);
        // A JTextField fires its action when Enter is pressed, so typing a line and pressing Enter
        // sends it.
        m_sendText.addActionListener(this);
        m_sendText.setActionCommand("send");
        m_userList.setModel(m_userListModel);
        // Must stay the first element, because selection index 0 is treated as broadcast.
        m_userListModel.addElement("ALL");
    }


    public static void main(String[] argv) {
        SonicMQTest t = new SonicMQTest();
        t.pack();
        t.show();
    }

    private void batchMessage() {
        if(m_publisher == null) return;
        // The batch is 100 messages of 50 bytes each.
        int iteration = 100;
        int size = 50;
        try {
            // A new Java array is zero-filled, and the same array is written into every message.
            byte[] bytes = new byte[size];

            long starttime = System.currentTimeMillis();
            for(int i = 0 ; i < iteration ; i++){
                GMS_BytesMessage msg = (GMS_BytesMessage) m_publisher.createMessage(GMS_Message.MSGTYPE_MINOR, GMS_Message.BODYTYPE_BYTES);
                msg.writeBytes(bytes);
                // The destination is rebuilt on every iteration rather than computed once before
                // the loop.
                if(m_userList.getSelectedIndex() == 0)
                    m_publisher.broadcast(msg);
                else
                    m_publisher.sendMessage(msg , buildDestination());
            }
            // An empty text message follows the batch and falls inside the timed span.
            GMS_TextMessage tmsg = (GMS_TextMessage) m_publisher.createMessage(GMS_Message.MSGTYPE_MINOR, GMS_Message.BODYTYPE_TEXT);
            if(m_userList.getSelectedIndex() == 0)
                m_publisher.broadcast(tmsg);
            else
                m_publisher.sendMessage(tmsg , buildDestination());
            long endtime = System.currentTimeMillis();
            m_display.append("Elapsed time: "+((double)(endtime - starttime))/1000+" secs\n");
            // Bytes divided by milliseconds gives roughly kilobytes per second; for example, 5000
            // bytes over 250 ms prints 20.0. If no milliseconds elapse, double division by zero
            // yields Infinity instead of throwing.
            m_display.append("Upstream throughput: "+(double)size*iteration/(endtime-starttime)+" KBps\n");
            // Messages per millisecond times 1000; for example, 100 messages over 250 ms gives
            // 400.0 per second. The count excludes the trailing text message.
            m_display.append("Upstream throughput: "+(double)iteration/(endtime-starttime)*1000+" messages per sec\n");
            m_display.append("Sent: "+iteration+" bytes message of size "+size+'\n');
        } catch (GXO_Exception e) {
            LogManager.err("Test" , "Can't create or broadcast" , e);
        }
    }
}
