package com.zenvotro.concepts;

/** Clock Context is a set of named clocks.
  */
public interface ClockContext 
{
   /** Find the clock un the context that is qualified by the specified role.
     */
  public Clock findClock(String name);

  /** Build in two paramaters so the context can handle the case where only one
    * ClockContext instance is used across several applications and the roles in
    * the different applications collide
    */
  public long getClockDifference(Clock thisClock, Clock thatClock);
}
