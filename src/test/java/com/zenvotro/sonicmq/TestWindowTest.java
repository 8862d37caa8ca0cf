/*
 * Opens real test windows in this JVM and drives them through their own Swing components, then
 * checks what each window shows. open shows a window and, when a user ID is given, types it and
 * clicks Connect on the event dispatch thread. Most tests first start an in-process broker on port
 * 2506, the port the windows connect to, so that they can reach one another. The broker and every
 * opened window are kept in fields that closeAll tears down after each test. waitFor polls until
 * traffic through the broker has reached the other windows before a test asserts on them.
 */
package com.zenvotro.sonicmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.jbcl.layout.XYLayout;

import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * W1-W6: test windows in this JVM, as main opens them, driven through their own widgets against
 * the broker stand-in on the window's fixed broker.example:2506.
 */
public class TestWindowTest {

    /**
     * Null until a test calls startBroker, so closeAll stops a broker only when one was started.
     */
    private broker.Broker m_broker;
    /**
     * Holds every window open created, so closeAll can dispose each one even when a test fails
     * partway.
     */
    private List<SonicMQTest> m_windows = new ArrayList<>();

    /**
     * Runs after every test, pass or fail; a window's factory is disposed only when its
     * m_publisher field is set, and every window is disposed.
     */
    @After
    public void closeAll() throws Exception {
        for (SonicMQTest w : m_windows) {
            if (w.m_publisher != null)
                w.m_factory.dispose();
            w.dispose();
        }
        // The broker is stopped last, so the windows' factories are disposed while it is still
        // running.
        if (m_broker != null)
            m_broker.stop();
    }

    private void startBroker() throws Exception {
        // Port 2506 is the one the window connects to; null and -1 are the user table and HTTP
        // port arguments, where JmsConnectionJobsTest passes real values.
        m_broker = new broker.Broker(2506, null, -1);
        m_broker.start();
    }

    private SonicMQTest open(String user) throws Exception {
        SonicMQTest w = new SonicMQTest();
        // Registered before anything below can fail, so closeAll still disposes it.
        m_windows.add(w);
        // pack runs the layout before the window is shown, giving the components the bounds that
        // startShowsTheLaidOutWindow checks.
        w.pack();
        w.setVisible(true);
        // invokeAndWait returns only after the click handler has finished, so the display already
        // shows the connect result when open returns.
        if (user != null) {
            w.m_userIDField.setText(user);
            onScreen(w.m_connectButton::doClick);
        }
        return w;
    }

    private static void onScreen(Runnable r) throws Exception {
        // invokeAndWait blocks until r has run on the event dispatch thread and rethrows anything
        // r throws, wrapped in InvocationTargetException; the closing test relies on that
        // wrapping.
        SwingUtilities.invokeAndWait(r);
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Checks the condition on the test thread every 20 ms and fails with "timed out" once 5000
        // ms have passed.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end)
                fail("timed out");
        // An empty task on the event thread lets UI updates queued before the condition came true
        // run first, so the assertions that follow see them.
        onScreen(() -> { });
    }

    private static void waitFor(SonicMQTest w, String text) throws Exception {
        waitFor(() -> w.m_display.getText().contains(text));
    }

    private static void send(SonicMQTest w, String text) throws Exception {
        // Firing the field's action on the event thread acts like pressing Enter in it.
        w.m_sendText.setText(text);
        onScreen(w.m_sendText::postActionEvent);
    }

    @Test
    public void startShowsTheLaidOutWindow() throws Exception {
        SonicMQTest w = open(null);
        assertTrue(w.getContentPane().getLayout() instanceof XYLayout);
        assertEquals(new Rectangle(288, 9, 82, 22), w.m_connectButton.getBounds());
        assertEquals("Bus Initialized\n", w.m_display.getText());
        assertEquals("[ALL]", w.m_userListModel.toString());
    }

    @Test
    public void connectJoinsTheOtherWindowsOrShowsError() throws Exception {
        // No broker is listening yet, so the connect fails and the display ends with "Error".
        SonicMQTest alone = open("1");
        assertTrue(alone.m_display.getText().endsWith("Error"));
        startBroker();
        SonicMQTest w1 = open("1");
        SonicMQTest w2 = open("2");
        // open returns after the click handler, so w2 already shows Connected; w1 learns of user 2
        // only through the broker, which is why it is polled.
        assertTrue(w2.m_display.getText().endsWith("Connected\n"));
        waitFor(() -> w1.m_userListModel.contains("2"));
        assertEquals("[ALL, 2]", w2.m_userListModel.toString());
    }

    @Test
    public void sendReachesAllOrTheSelectedOrTheNotExcluded() throws Exception {
        startBroker();
        SonicMQTest w1 = open("1");
        SonicMQTest w2 = open("2");
        SonicMQTest w3 = open("3");
        // Once w1 lists user 3, all three windows have connected, because w2 connected
        // synchronously inside open.
        waitFor(() -> w1.m_userListModel.contains("3"));
        // Index 0 is ALL, so "hi all" reaches both; "to 2" reaches only w2; with exclude ticked
        // and 2 selected, "not 2" reaches only w3; the box stays ticked when ALL is selected
        // again, yet "end" reaches both.
        w1.m_userList.setSelectedIndex(0);
        send(w1, "hi all");
        w1.m_userList.setSelectedValue("2", false);
        send(w1, "to 2");
        w1.m_excludeBox.setSelected(true);
        send(w1, "not 2");
        w1.m_userList.setSelectedIndex(0);
        send(w1, "end");
        // Each transcript ends with "end", so once both windows show it the whole transcripts are
        // compared.
        waitFor(w2, "end");
        waitFor(w3, "end");
        assertEquals("Bus Initialized\nConnecting.....Connected\nhi all\nto 2\nend\n", w2.m_display.getText());
        assertEquals("Bus Initialized\nConnecting.....Connected\nhi all\nnot 2\nend\n", w3.m_display.getText());
    }

    @Test
    public void requestIsAnsweredByTheOtherWindowOrTimesOut() throws Exception {
        startBroker();
        SonicMQTest w1 = open("1");
        open("2");
        waitFor(() -> w1.m_userListModel.contains("2"));
        w1.m_userList.setSelectedValue("2", false);
        // The click returns only after the reply arrives or the wait times out, so the display is
        // checked straight away.
        onScreen(w1.m_requestButton::doClick);
        assertTrue(w1.m_display.getText().contains("Round trip time: "));
        assertTrue(w1.m_display.getText().endsWith(" seconds\nGot Response: Reply from 2 to: Hello\n"));
        // Excluding user 2, the only other window, leaves nobody to answer, so the request times
        // out.
        w1.m_excludeBox.setSelected(true);
        onScreen(w1.m_requestButton::doClick);
        assertTrue(w1.m_display.getText().endsWith(" seconds\nResponse Timedout"));
    }

    @Test
    public void batchIsTimedAndCountedByTheReceiver() throws Exception {
        startBroker();
        SonicMQTest w1 = open("1");
        SonicMQTest w2 = open("2");
        // The batch goes to ALL: the sender reports 100 messages of 50 bytes, and the receiver
        // reports the same 100 messages as 5000 bytes, 100 × 50.
        w1.m_userList.setSelectedIndex(0);
        onScreen(w1.m_batchButton::doClick);
        assertTrue(w1.m_display.getText().contains("Elapsed time: "));
        assertTrue(w1.m_display.getText().contains(" messages per sec\nSent: 100 bytes message of size 50\n"));
        waitFor(w2, "Received: 100 bytes messages, 5000 bytes in ");
    }

    @Test
    public void closingAWindowDropsItsUserFromTheOthers() throws Exception {
        startBroker();
        SonicMQTest w1 = open("1");
        SonicMQTest w2 = open("2");
        SonicMQTest w3 = open("3");
        waitFor(() -> w1.m_userListModel.contains("3"));
        // Cleaner exits after the leave message: refuse the exit to keep this JVM
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, so only the exit is refused.
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The refused exit escapes the window-closing handler and reaches this point wrapped
            // by invokeAndWait; getting as far as fail means no exit was attempted.
            onScreen(() -> w3.dispatchEvent(new WindowEvent(w3, WindowEvent.WINDOW_CLOSING)));
            fail("no exit");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof SecurityException);
        } finally {
            // Removed in finally so later tests run without the manager.
            System.setSecurityManager(null);
        }
        // The other windows drop user 3 only after its leave message has come through the broker.
        waitFor(() -> !w1.m_userListModel.contains("3") && !w2.m_userListModel.contains("3"));
        assertEquals("[ALL, 1, 2]", w1.m_userListModel.toString());
    }
}
