package com.zenvotro.sonicmq;

import com.zenvotro.concepts.Clock;
import com.zenvotro.concepts.Time;

/**
 * A time stamp in millis since the epoch; -1 when none is known.
 */
public class TimeImpl implements Time
{
  /**
   * Stored as given; -1 means no time is known, and no other value is checked.
   */
  private long m_time;

  public TimeImpl(long time)
  {
    m_time = time;
  }

  public long getTime()
  {
    return m_time;
  }

  /**
   * There is no Clock implementation, so no time base is known.
   */
  public Clock getTimeClock()
  {
    return null;
  }
}
