package com.zenvotro.sonicmq;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Sends a leave message and exits when the window is closed.
 */

class Cleaner extends WindowAdapter
{
	protected SonicMQTest m_app;

	Cleaner(SonicMQTest app)
	{
		m_app = app;
	}
	/**
	 * Sends the leave message before exiting, since after System.exit nothing more is sent.
	 */
	public void windowClosing(WindowEvent e)
	{
                m_app.sendJoinMessage('L');
		System.exit(0);
	}
}
