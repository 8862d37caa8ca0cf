package progress.message.util;

/**
 * Names of the per-client system subjects used by queue clients.
 */
public class QueueUtil
{
    /**
     * Returns the prefix of the subjects on which the broker answers one client's queue
     * requests, "$QSYS.client.&lt;uid&gt;.&lt;appId&gt;".
     */
    public static String getQueueClientPrefix(String uid, String appId)
    {
	// Both parts are joined as given, so a dot inside either adds a subject level.
	return "$QSYS.client." + uid + "." + appId;
    }
}
