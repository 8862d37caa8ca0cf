/*
 * Builds a temporary topic named from a TemporaryTopics prefix, the user id, the application id
 * and a random integer, passing true so Topic skips its remote-name check and name validation.
 */
package progress.message.jclient;

import javax.jms.JMSException;

import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.SessionConfig;

public class TemporaryTopic extends Topic implements javax.jms.TemporaryTopic 
{
    public TemporaryTopic(Session s) 
       throws JMSException
    {
        super(SessionConfig.getDirectedSubjectPrefix("TemporaryTopics") +
              s.connection.clientConnection.getEffectiveUid() + s.connection.clientConnection.getApplicationId() + "." + 
              ProgressSecureRandom.theSecureRandom().nextInt(), true);
    }

    public void delete() 
        throws JMSException
    {
    }
}
