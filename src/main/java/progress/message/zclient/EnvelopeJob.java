/*
 * Lets a caller wait for one envelope: the job starts RUNNING, deliver stores the envelope, sets
 * status to 0 and wakes waiters, and each join variant waits in Job and then turns the final
 * status into a return or an exception. Read the envelope with getEnvelope after a join returns.
 * cancel, start and suspend do nothing.
 */
package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETimeout;

class EnvelopeJob extends Job 
{
  private Envelope envelope;

  EnvelopeJob() 
  {
    super();
	
    /* Mark this job as incomplete by setting status to a non-zero value. */
    this.status = RUNNING;
  }

  public void cancel() 
  {
  }

  Envelope getEnvelope() 
  {
    return this.envelope;
  }

  public synchronized void join() 
    throws EInterrupted, ENetworkFailure, ESecurityPolicyViolation, EGeneralException 
  {
    // Waits in Job first; the status check below runs only after that wait returns, while this
    // synchronized method still holds the lock.
    super.join();

    switch(this.status) 
      {
      case ERROR_CONNECTION_DROPPED:
        throw new ENotConnected();
      
      case ERROR_INTEGRITY_FAILED:
        throw new EIntegrityCompromised();

      case SUCCESS:
        return;

      default:
        // Any status not matched above becomes a network failure with code 155 and the raw status
        // number.
        throw new ENetworkFailure(155, SessionConfig.UNKNOWN_REQ_CODE + ": " + this.status);
      }
  }
  
  /**
   * Turns seconds into milliseconds in long arithmetic, so even Integer.MAX_VALUE seconds stays
   * a long positive wait.
   */
  public void join(int seconds) 
    throws EInterrupted, ETimeout, ENetworkFailure, ESecurityPolicyViolation, EGeneralException 
  {
    joinMillis(1000L*seconds);
  }

  synchronized void joinMillis(long millis) 
    throws EInterrupted, ETimeout, ENetworkFailure, ESecurityPolicyViolation, EGeneralException 
  {
    // Uses the same status mapping as join() once the timed wait returns.
    super.joinMillis(millis);

    switch(this.status) 
      {
      case ERROR_CONNECTION_DROPPED:
        throw new ENotConnected();
      
      case ERROR_INTEGRITY_FAILED:
        throw new EIntegrityCompromised();

      case SUCCESS:
        return;

      default:
        throw new ENetworkFailure(155, SessionConfig.UNKNOWN_REQ_CODE + ": " + this.status);
      }
  }

  synchronized void deliver(Envelope envelope) 
  {
    /* Have new envelope. Change status and assign envelope. */
    this.status = 0;
    this.envelope = envelope;

    // Wakes every thread blocked in a join on this job, not just one.
    notifyAll();
  }

  public void start() 
  {		
  }
  
  public void suspend() 
  {
  }
}
