package progress.message.zclient;

/**
 * Blocked flag and timestamp for one sender. Fields are package-visible and have no
 * synchronization here.
 */
class SenderState
{
  boolean blocked;
  long timestamp;
  private final ClientSender sender;
    
  SenderState(ClientSender sender0, boolean blocked0, long timestamp0)
  {
    sender = sender0;
    blocked = blocked0;
    timestamp = timestamp0;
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
