package com.zenvotro.concepts;

import java.util.TimeZone;

/** This interface models a clock. A <i>clock</i> is conceptually a numerator for time.
  * A clock includes the notions of <i>rate</i>, <i>resolution</i>, and <i>precision</i>.
  * The rate is a scaling factor: a fast clock will increment quickly.  For instance:
  * in NTP, there is a measured relationship between the computer clock and the
  * reference clock of the server.  That relationship is the rate of the computer clock.
  * Because of the rate, there can be clock drift.  The Programming with Java Language
  * book uses the notion of a clock or timing public service that is a providewr of real-time.
  * I have tried to take this concept a bit further where a clock is the numerator of time.
  * Real-time is just one example of a clock.  The GXO Multiplexer clock is another example
  * of a clock, as is the NTP clock.  The resolution of a clock specifies of the smallest
  * difference between two numbers that can be read into the clock.  The precision is the
  * limitation in what is a guess based on a difference between two measurements of the
  * clock against another clock. Applications use the session time
  * exclusively.  This is the GXO multiplexer clock.
  *
  * <p> A clock needs the following information in order to perform the Clock Math.
  * <ol>
  * <li> equality must be passible
  * <li> a monotonically increasing numerator unit
  * <li> a scaling factor that maps the numerator onto a measurable set of units
  * <li> a device that actually listens to data an generates a timing signal
  *      or an offset + another clock and the drift since the last time the
  *      data was recieved/sent accross the network
  * </ol>
  */
public interface Clock 
{
   /** This allows the identification of the clock role so that it can be compared to
     * other user supplied clocks.
     * @return the name of the role.
     */
  public String getName();
 
   /** this is the timing device used to provide to readings and any antessadent
     * clock math required to keep this clock synced to the greater network.
     */
  public Device getDevice();

   /**
     * Get the timezone used to interpret the millis since the epoch.
     */
  public TimeZone getTimeZone();
}
