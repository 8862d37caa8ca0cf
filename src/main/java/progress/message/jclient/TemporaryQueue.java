/*
 * Creates a temporary queue named from a subject built from the user id, the application id and
 * TemporaryQueues, plus a random integer, and avoids names already registered on its connection.
 * The name has to be chosen inside the super call, so the constructor checks the connection's
 * registry afterwards, draws replacement names through createUniqueName when that one is taken,
 * and registers the queue under the final name; delete removes that name from the registry.
 */
package progress.message.jclient;

import javax.jms.JMSException;

import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.SessionConfig;

public class TemporaryQueue extends Queue implements javax.jms.TemporaryQueue 
{
    private QueueConnection connection;


    public TemporaryQueue(QueueSession session)
        throws JMSException 
    {
        super(SessionConfig.getDirectedSubject(session.connection.clientConnection.getEffectiveUid(), 
                                               session.connection.clientConnection.getApplicationId(), 
                                               "*", "*", "TemporaryQueues") + "." + 
                                                            ProgressSecureRandom.theSecureRandom().nextInt(), 
              true);

        connection = (QueueConnection)session.connection;

        // If the connection already has a temporary queue with this name,
        // then abandon this name and make a new one.

        String name = null;
        try {
            name = getQueueName();
        }
        catch (JMSException ex) {}

        if (!isNameAvailable(name, connection)) {
            name = createUniqueName(session);
            resetName(name);
        }

        // Registration uses the name the queue now holds, whether it is the first draw or the
        // replacement.
        connection.registerTempQueue(name, this);
    }


    public void delete() 
        throws JMSException
    {
        connection.deleteTempQueue(getQueueName());
        connection = null;
    }


    /**
     * Draws random suffixes until isNameAvailable finds one with no queue registered on the
     * session's connection; there is no limit on the number of attempts.
     */
    static String createUniqueName(QueueSession session) {
        String baseName = SessionConfig.getDirectedSubject(session.connection.clientConnection.getEffectiveUid(), 
                                                           session.connection.clientConnection.getApplicationId(), 
                                                           "*", "*", "TemporaryQueues");
        String curName = null;
        boolean bound = false;

        while (!bound) {
            curName = baseName + "." + ProgressSecureRandom.theSecureRandom().nextInt();
            bound = isNameAvailable(curName, (QueueConnection)session.connection);
        }

        return curName;
    }


    /**
     * A name counts as available exactly when the connection returns no temporary queue for it.
     */
    static boolean isNameAvailable(String queueName, QueueConnection connection) {

        Object queue = connection.getTempQueue(queueName);

        if (queue != null) {
            return false;
        }

        return true;

    }

}
