/*
 * A job that starts at RUNNING and whose start, suspend and cancel do nothing. Callers wait on it
 * through join, join(int) or joinMillis. Once the inherited wait returns, checkResultCode turns
 * the final status into a normal return for SUCCESS or a thrown client exception for any other
 * value.
 */
package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;

final
class CheckedJob
extends Job
{
    CheckedJob()
    {
	// If the status is still RUNNING when checkResultCode runs, it falls to the default case and
	// is reported as an ENetworkFailure.
	status = RUNNING;
    } /* CheckedJob() */

    public void cancel()
    {
	// ignore
    } /* cancel() */

    private void checkResultCode()
	 throws ENotConnected,
		   EIntegrityCompromised,
		   ENetworkFailure,
		   ETransactionFailure
    {
	switch (status) 
	{
            case SUCCESS:
	        // ok
	        break;

            case ERROR_CONNECTION_DROPPED:
	        throw new ENotConnected();

            case ERROR_INTEGRITY_FAILED:
	        throw new EIntegrityCompromised();

	    case ERROR_TXN_SEQUENCE_ERR:
		throw new ETransactionFailure(169, SessionConfig.ERRMSG_TXN_SEQ_ERR);

	    case ERROR_TXN_ACCESS_VIOLATION:
		throw new ETransactionFailure(168, SessionConfig.ERRMSG_TXN_ACC_VIOL);

	    case ERROR_TXN_NOT_FOUND:
		throw new ETransactionRollbackByBroker("");
				    
            // Every status not listed above, RUNNING included, raises ENetworkFailure with a
            // message ending in the numeric status.
            default:
	        // any other status is an error
	        throw new ENetworkFailure(166, 
					  SessionConfig.UNKNOWN_CODE 
					    + ": " 
					    + status);
	}
    } /* checkResultCode() */

    public void start()
    {
	// ignore
    } /* start() */

    public void suspend()
    {
	// ignore
    } /* suspend() */

    public synchronized void join()
	 throws EInterrupted,
		    ENetworkFailure,
		    ESecurityPolicyViolation,
		    ETransactionFailure,
   	   	EGeneralException
    {
	// The wait must finish before the check, so the status read is the one set after the wait
	// ends.
	super.join();
	checkResultCode();
    } /* join() */

    public void join(int timeout)
	 throws ETimeout,
		    EInterrupted,
		    ENetworkFailure,
		    ESecurityPolicyViolation,
		    ETransactionFailure,
   	   	EGeneralException
    {
	// Converts seconds to milliseconds, so join(5) waits up to 5000 ms; the status check then
	// happens inside joinMillis.
	joinMillis(timeout*1000);
    } /* join(int) */

    public synchronized void joinMillis(long timeout)
	 throws ETimeout,
		    EInterrupted,
		    ENetworkFailure,
		    ESecurityPolicyViolation,
		    ETransactionFailure,
   	   	EGeneralException
    {
	super.joinMillis(timeout);
	checkResultCode();
    } /* joinMillis(long) */

} /* CheckedJob */
