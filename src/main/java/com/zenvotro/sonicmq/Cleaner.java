package com.zenvotro.sonicmq;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Sends a leave message and exits when the window is closed.
 */

class Cleaner extends WindowAdapter
{
	protected SonicMQTest m_t;

	Cleaner(SonicMQTest t)
	{
		m_t = t;
	}
	/**
	 * Sends the leave message before exiting, since after System.exit nothing more is sent.
	 */
	public void windowClosing(WindowEvent e)
	{
                m_t.sendJoinMessage('L');
		System.exit(0);
	}
}
