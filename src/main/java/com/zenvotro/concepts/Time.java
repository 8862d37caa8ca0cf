package com.zenvotro.concepts;

/**
 * A mechanism to pass time stamps.
 */
public interface Time
{
   /**
     * Get the time in millis since the epoch.
     */
  public long getTime();

  /**
   * Get the timebase.
   *
   * <p>This allows interpretation of the time in an application sitting on a LAN.
   *
   * @return the time base for this time
   **/
  public Clock getTimeClock();
}
