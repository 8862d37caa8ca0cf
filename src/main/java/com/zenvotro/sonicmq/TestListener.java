/*
 * Turns incoming messages and requests into screen updates; every change to the user list model or
 * the text area is posted with SwingUtilities.invokeLater, so it runs on the Swing event thread
 * whatever thread calls the listener. The batch counters are used only inside onMessage, which
 * reads and resets them, while onRequest builds its reply through the application's publisher and
 * user id field.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_BytesMessage;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.util.misc.LogManager;

import javax.swing.DefaultListModel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows what arrives on the test application's stream: join/leave messages update the user list,
 * texts go to the display, a batch of bytes messages is counted until its end marker (a text
 * message with no text), and requests are answered.
 */
class TestListener implements GMS_MessageListener {
    private JTextArea m_display;
    private DefaultListModel m_userListModel;
    private SonicMQTest m_app;

    /**
     * Running totals of the current bytes batch: the first bytes message sets the start time, and
     * the end marker reports the totals and clears them.
     */
    private int m_count;
    private long m_bytes;
    private long m_starttime;

    TestListener(JTextArea display, DefaultListModel userListModel, SonicMQTest app) {
        m_display = display;
        m_userListModel = userListModel;
        m_app = app;
    }

    public void onMessage(GMS_Message message) {
        try {
            if (message instanceof GMS_ObjectMessage) {
                // The object is taken to be a String whose first character is the action and whose
                // rest is the user id: "Juser1" adds user1, "Luser1" removes it, and any other
                // first character changes nothing.
                String s = (String) ((GMS_ObjectMessage) message).getObject();
                final String userID = s.substring(1);
                if (s.charAt(0) == 'J')
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // The check keeps a repeated join from listing the same user twice.
                            if (!m_userListModel.contains(userID))
                                m_userListModel.addElement(userID);
                        }
                    });
                else if (s.charAt(0) == 'L')
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            m_userListModel.removeElement(userID);
                        }
                    });
            } else if (message instanceof GMS_BytesMessage) {
                // The count is compared before it is raised, so only the first message of a batch
                // stamps the start time.
                if (m_count++ == 0)
                    m_starttime = System.currentTimeMillis();
                m_bytes += ((GMS_BytesMessage) message).getBytes().length;
            } else if (message instanceof GMS_TextMessage) {
                String text = ((GMS_TextMessage) message).getText();
                if (text != null) {
                    append(text + "\n");
                } else if (m_count > 0) {
                    long elapsed = System.currentTimeMillis() - m_starttime;
                    append("Received: " + m_count + " bytes messages, " + m_bytes + " bytes in "
                           + ((double) elapsed) / 1000 + " secs\n");
                    // Bytes per millisecond is printed as kilobytes per second: 500000 bytes in
                    // 2000 ms print 250.0.
                    append("Downstream throughput: " + (double) m_bytes / elapsed + " KBps\n");
                    // Messages per millisecond times 1000 gives messages per second: 100 messages
                    // in 2000 ms print 50.0.
                    append("Downstream throughput: " + (double) m_count / elapsed * 1000 + " messages per sec\n");
                    // Clearing the totals lets the next bytes message start a new batch with a new
                    // start time.
                    m_count = 0;
                    m_bytes = 0;
                }
            }
        } catch (GXO_Exception e) {
            LogManager.err("Test", "Can't read message", e);
        }
    }

    public void onRequest(GMS_Message request, GMS_MessageReplyer replyer) {
        try {
            // The request is cast to a text message; the reply is a minor text message made by the
            // application's publisher and names this user from the id field.
            String text = ((GMS_TextMessage) request).getText();
            append("Request: " + text + "\n");
            GMS_TextMessage reply = (GMS_TextMessage) m_app.m_publisher.createMessage(GMS_Message.MSGTYPE_MINOR, GMS_Message.BODYTYPE_TEXT);
            reply.setText("Reply from " + m_app.m_userIDField.getText() + " to: " + text);
            replyer.reply(reply, request);
        } catch (GXO_Exception e) {
            LogManager.err("Test", "Can't reply", e);
        }
    }

    /**
     * Posts the text to the Swing event thread, the thread on which the text area is to be
     * changed.
     */
    private void append(final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                m_display.append(text);
            }
        });
    }
}
