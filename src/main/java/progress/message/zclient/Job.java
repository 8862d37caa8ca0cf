package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ETimeout;

/**
Base class for jobs. A job starts out suspended and
reports its progress through its status.
*/
public abstract class Job
{
	/**
	 * Positive status values mean not yet finished, zero is success, and negative values are
	 * errors.
	 */
	protected int status = SUSPENDED;

	// Job status parameters
	public static final int SUCCESS 				=  0;
	public static final int RUNNING 				=  1;
	public static final int SUSPENDED 				=  2;
	public static final int UNINITIALIZED			=  3;
	public static final int ERROR 					= -1;
	public static final int ERROR_PRIVACY_FAILED	= -2;
	public static final int ERROR_INTEGRITY_FAILED  = -3;
	public static final int ERROR_NONREPUDIATION_FAILED = -4;	
	public static final int ERROR_CONNECTION_DROPPED= -5;
	public static final int ERROR_PUBLISH_NOT_AUTHORIZED   = -6;
	public static final int ERROR_SUBSCRIBE_NOT_AUTHORIZED = -7;
	public static final int ERROR_GUARANTEE_NOT_AUTHORIZED = -8;
	public static final int ERROR_WRONG_SUBJECT_ADDR	   = -9;
	public static final int ERROR_GENERAL_SECURITY_ERR 	   = -10;
	public static final int ERROR_TXN_NOT_FOUND 	   	   = -11;
	public static final int ERROR_TXN_ACCESS_VIOLATION 	   = -12;
	public static final int ERROR_TXN_SEQUENCE_ERR 	   	   = -13;
	public static final int ERROR_REQUEST_NOSUB_FOR_SUBJECT = -14;
	public static final int ERROR_QUEUE_NOT_FOUND 		= -15;
	public static final int ERROR_TOO_LARGE_FOR_QUEUE 	= -16;

	public abstract void cancel() throws EGeneralException;
	
	/**
	Returns the current job status.
	See Job.RUNNING, Job.SUCCESS, and Job.ERROR for the possible states.
	@return the current job status
	*/
	public synchronized int getStatus() {
		return status;
	}

	/**
	Private use - do not use this method in customer code.
	*/
	public synchronized boolean isComplete() {
		return(status==SUCCESS);
	}
	/**
	Private use - do not use this method in customer code.
	*/
	public synchronized boolean isError() {
		// Every negative status counts as an error, not just ERROR.
		return(status<0);
	}
	/**
	Returns true if the Job is being processed.
	@return true if the job is being processed
	*/
	public synchronized boolean isRunning() {
		return(status==RUNNING);
	}

	
	/**
	Returns true if the Job is suspended.
	@return true if the job is suspended
	*/
	public synchronized boolean isSuspended() {
		return(status==SUSPENDED);
	}

	/**
	Waits for the job to complete.
	@exception EInterrupted the thread was interrupted while
	waiting for the Job
	@exception EGeneralException a run-time problem was encountered
	during the operation of this method
	*/
	public synchronized void join()
		throws EInterrupted, EGeneralException
	{
		try {
			while(status>0) wait();
		}
		catch(InterruptedException e) {
			throw new EInterrupted();
		}
	}
	/**
	Waits for the job to complete, up to the supplied timeout.
	@param seconds the interval to wait, in seconds
	@exception EInterrupted the thread was interrupted while
	waiting for the Job
	@exception EGeneralException a run-time problem was encountered
	during the operation of this method
	@exception ETimeout The timeout period has expired before the job
	completed.
	*/
	public void join(int seconds) 
		throws EInterrupted, EGeneralException, ETimeout
	{
		// seconds*1000 is int arithmetic and overflows above about 2.1 million seconds, giving a
		// negative wait.
		joinMillis(seconds*1000);
	}

	/**
	Waits for the job to complete. Used for timeouts.
	@param millis the interval to wait, in milliseconds
	*/
	synchronized void joinMillis(long millis)
		throws EInterrupted, EGeneralException, ETimeout
	{
		try {
			long now = System.currentTimeMillis();
			long targetTime = now+millis;
			// The loop re-reads the clock because wait can return early, e.g. from notifyAll or a
			// spurious wakeup.
			while((status > 0) && (now < targetTime)) {
				wait(targetTime-now);
				now = System.currentTimeMillis();
			}
			// Reaching the deadline is a timeout only if the job is still unfinished.
			if (status > 0) {
				throw new ETimeout();
			}
		}
		catch(InterruptedException e) {
			throw new EInterrupted();
		}
	}
	/**
	Initializes this Job to run.
	*/
	public abstract void start() throws EGeneralException;

	
	/**
	Suspends the current Job.
	*/
	public abstract void suspend();
	
	/**
	Used internally.
	Sets the current job status and wakes up waiting threads.
	*/
	synchronized void setStatus(int status) {
		this.status = status;
		// notifyAll wakes every thread blocked in join or joinMillis so each can recheck the
		// status.
		notifyAll();
	}
}
