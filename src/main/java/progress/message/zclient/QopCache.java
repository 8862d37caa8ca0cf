package progress.message.zclient;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The quality of protection the broker asks for per subject, kept from the broker's QoP update
 * messages (each body holds <code>UTF subject, byte qop</code>). A subject with no entry is sent
 * unprotected.
 */
class QopCache implements IMessageHandler
{
    private Hashtable qops = new Hashtable();

    public void handleMessage(Session session, Envelope envelope)
    {
        Message update = envelope.getMessage();
        try
        {
            String subject = update.readUTF();
            // Both reads finish before put, so a truncated update stores nothing. A later update
            // for the same subject replaces the earlier qop.
            qops.put(subject, new Integer(update.readByte()));
        }
        catch (IOException e)
        {
            // an unreadable update changes nothing
        }
    }

    int getQop(String subject)
    {
        Integer qop = (Integer) qops.get(subject);
        // A subject never named in an update gives 0, sent unprotected.
        return qop == null ? 0 : qop.intValue();
    }
}
