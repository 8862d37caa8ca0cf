/*
 * Creates streams over one SonicMQ topic connection that it opens lazily. setProperty collects the
 * user ID, host and port. initBus runs only while the connection is unset; it builds the broker
 * URL from those values, starts the connection and publishes a user selector through
 * SonicMQContext for streams to merge. createStream gives each stream a new session on that
 * connection, and dispose stops and closes the connection and clears the shared request/reply
 * session.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_MessageSelector;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamFactory;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.util.misc.LogManager;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import progress.message.jclient.TopicConnectionFactory;

public class GMS_StreamFactoryImpl implements GMS_StreamFactory {

    protected TopicSession m_topicSession = null;
    protected GMS_MessageSelector m_defaultSelector;
    private String m_userID;
    private String m_host;
    private String m_port;
    protected TopicConnection m_connection;

    /**
     * Returns the JMS client ID of the connection, so initBus or createStream must have run first.
     */
    public String getConnectionID() throws GXO_Exception {
        try {
            return m_connection.getClientID();
        }
        catch (JMSException e) {
            LogManager.err("GMS_StreamFactory", "Unable to get client ID");
            throw new GXO_JMSException(e);
        }
    }

    public void setProperty( String name, Object value ) {
        // Only the keys userid, host and port are recognised, and other names are ignored. A value
        // that is not a String fails the cast, which is caught and logged.
        if ( name.equals( "userid" ) ) {
            try {
                m_userID = ( String ) value;
            }
            catch ( Exception e ) {
                LogManager.err( "GMS_StreamFactory", "Unable to set server host", e );
            }
        }
        else if ( name.equals( "host" ) ) {
            try {
                m_host = ( String ) value;
            }
            catch ( Exception e ) {
                LogManager.err( "GMS_StreamFactory", "Unable to set server host", e );
            }
        }
        else if ( name.equals( "port" ) ) {
            try {
                m_port = ( String ) value;
            }
            catch ( Exception e ) {
                LogManager.err( "GMS_StreamFactory", "Unable to set server port", e );
            }
        }
    }

    /**
     * Synchronized together with createStream, so the connection is opened only once even when
     * streams are created from several threads.
     */
    public synchronized void initBus() throws JMSException {
        // do not create connection if already there
        if ( m_connection != null )
            return;

        LogManager.log( "GMS_StreamFactory", "Initializing bus:" );

        TopicConnectionFactory factory = null;
        Hashtable env = new Hashtable();
        factory = new TopicConnectionFactory( env );

        String connectionURL = "tcp://";
        if ( m_host != null ) {
            connectionURL += m_host;
            LogManager.log( "GMS_StreamFactory", "  - server: " + m_host );
        }
        else
            connectionURL += "localhost";

        if ( m_port != null ) {
            connectionURL += ( ":" + m_port );
            LogManager.log( "GMS_StreamFactory", "  - port: " + m_port );
        }

        factory.setConnectionURLs( connectionURL );

        m_connection = factory.createTopicConnection();

        // start all connections
        m_connection.start();

        // The selector is stored both here and in SonicMQContext, where every GMS_StreamImpl
        // constructor merges it, so streams must be built after this line has run.
        SonicMQContext.s_defaultSelector = m_defaultSelector = new GMS_UserSelector();
        ( ( GMS_UserSelector ) m_defaultSelector ).setUserID( new UserIDImpl( m_userID ) );
    }

    // synchronized like initBus: a stream made in another thread neither takes this stream's session
    // nor finds the connection before initBus has set the user selector
    public synchronized GMS_Stream createStream( String streamName, Hashtable parameters ) throws GXO_Exception {
        try {
            // ensure connection is there
            if ( m_connection == null ) {
                initBus();
            }

            // create the session for the stream
            long starttime = System.currentTimeMillis();
            // Each call makes a fresh session and overwrites m_topicSession, so the field holds
            // the session of the most recent stream.
            m_topicSession = m_connection.createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
            long endtime = System.currentTimeMillis();
            LogManager.log( "GMS-Perf", "-------- " + ( ( float ) ( endtime - starttime ) / 1000 )
                    + " to create session for " + streamName );
        }
        catch ( JMSException e ) {
            LogManager.err( "GMS_StreamFactory", "Unable to initialize SonicMQ connection", e );
            throw new GXO_JMSException( e );
        }

        // An empty parent name makes the stream's topic name "/" followed by streamName.
        return new GMS_StreamImpl( "", streamName, m_topicSession, m_connection );
    }

    public void dispose() {
        try {
            // clear the session for request reply messages
            SonicMQContext.s_requestReplySession = null;
            long startime = System.currentTimeMillis();
            // Stop halts delivery before close releases the connection; failures here are only
            // logged.
            m_connection.stop();
            m_connection.close();
            long endtime = System.currentTimeMillis();
            LogManager.log( "GMS-Perf", "-------- " + ( ( float ) ( endtime - startime ) / 1000 )
                    + " to close connnection" );
        }
        catch ( JMSException e ) {
            LogManager.err( "GMS_StreamFactory", "Unable to shutdown cleanly.", e );
        }
    }
}
