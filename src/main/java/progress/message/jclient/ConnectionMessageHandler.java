package progress.message.jclient;

import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;

/** Message handler for <code>Connection</code>. */

class ConnectionMessageHandler

	extends MessageHandler

	implements IMessageHandler {
    
    /**
     * The Connection that created this MessageHandler.
     */
    
    private final Connection connection;
    
    /** Create a new <code>ConnectionMessageHandler</code>. The
      * handler is automatically made the handler for the session. */
    
    public ConnectionMessageHandler(Connection connection)
	throws JMSException {
        
        this.connection = connection;
        
        try {
            
            // Registering happens inside the constructor, so this handler is published before the
            // constructor returns.
            replaceHandler( this );
            
        } catch ( EInvalidSubjectSyntax esse ) {
            
            throw new JMSException( esse.getMessage() );
            
        } catch ( EGeneralException ege ) {
            
            throw new JMSException( ege.getMessage() );
            
        } // catch
        
    } // ConnectionMessageHandler

    
    public void handleMessage(progress.message.zclient.Session s, Envelope env) {

        // dispatch on ExceptionListener if set
        
        if ( ( connection.exceptionListener != null ) &&
             ( env.getMessage().getSubject().equals("$SYS.client.brokerConnectionDropped")) ) {
            
            // The listener gets error code "-5" for a dropped broker connection.
            JMSException ex = new JMSException("Connection dropped",
                new Integer(ErrorCodes.ERR_CONNECTION_DROPPED).toString());
            connection.exceptionListener.onException(ex);
            
        } // if
        
        // close the connection when the broker connection dropped
        
        if ( env.getMessage().getSubject().equals("$SYS.client.brokerConnectionDropped") ) {
            
            try {
                
                // close errors are ignored, but disconnectAll in finally still runs whether close
                // fails or not.
                connection.close();
                
            } catch ( JMSException e ) {
                // ignore
            } finally {
                // disconnect session related stuff on this side
                connection.disconnectAll();
            }
            
        } // if
        
    } // handleMessage

} // ConnectionMessageHandler
