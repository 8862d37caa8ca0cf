/*
 * Pairs a fixed ClientSender with a blocked flag and a timestamp, both set at construction and
 * changed later through the setters or directly through the package-visible fields.
 */
package progress.message.zclient;

class SenderState
{
  boolean blocked;
  long timestamp;
  private final ClientSender sender;
    
  SenderState(ClientSender sender, boolean blocked, long timestamp)
  {
    this.sender = sender;
    this.blocked = blocked;
    this.timestamp = timestamp;
  }
  
  void setBlocked(boolean value)
  {
    blocked = value;
  }
  
  /**
   * get timestamp
   */
  long getTimestamp()
  {
    return timestamp;
  }
  
  boolean isBlocked()
  {
    return blocked;
  }
  
  void setTimestamp(long value)
  {
    timestamp = value;
  }
}
