package progress.message.jclient;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;

import progress.message.zclient.SessionConfig;

/**
 * Describes the JMS API version and the client release that a Connection uses.
 */

public class ConnectionMetaData implements javax.jms.ConnectionMetaData {

    /**
     * Must agree with the major and minor numbers below: 1.1 is major 1, minor 1.
     */
    public String getJMSVersion() throws JMSException {
	return "1.1";
    }

    public int getJMSMajorVersion() throws JMSException {
	return 1;
    }

    public int getJMSMinorVersion() throws JMSException {
	return 1;
    }

    public String getJMSProviderName() throws JMSException {
	// The provider name and versions come from SessionConfig, so they follow the client build, not
	// the JMS level.
	return SessionConfig.APP_NAME;
    }

    public String getProviderVersion() throws JMSException {
	return SessionConfig.RELEASE_NAME;
    }

    public int getProviderMajorVersion() throws JMSException {
	return SessionConfig.MAJOR_VERSION;
    }

    public int getProviderMinorVersion() throws JMSException {
	return SessionConfig.MINOR_VERSION;
    }

    /**
     * Only the two JMSX properties that JMS requires; the client sets none of its own.
     */
    public Enumeration getJMSXPropertyNames() throws JMSException {
	// A new Vector on each call; elements() gives the Enumeration the interface asks for.
	Vector names = new Vector();
	names.addElement("JMSXGroupID");
	names.addElement("JMSXGroupSeq");
	return names.elements();
    }
}
