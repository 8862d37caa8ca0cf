package progress.message.jclient;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.prAccessor;
import progress.message.resources.prMessageFormat;

/**
 * Various Destination utilities.
 */

class DestinationUtil {
    
    /**
     * The maximum length of a queue name.
     */
    
    static final int MAX_QUEUE_NAME_LENGTH = 256;
    
    
    /**
     * The maximum length of a topic name.
     */
    
    static final int MAX_TOPIC_NAME_LENGTH = 256;
    
    
    /**
     * The maximum length of a routing name.
     */
    
    static final int MAX_ROUTING_NAME_LENGTH = 256;
    
    /**
     * Return the destination local name from the given destination
     * name, which may contain routing information. The routing information
     * is delimited by "::". If no routing information exists then
     * the name given is returned.
     */
    
    static String getLocalName( String name ) {
        
        // check for a routing prefix delimiter
        
        int index = name.lastIndexOf( "::" );
        
        // lastIndexOf splits at the last "::": "a::b::q" gives "q".
        return ( index == -1 ? name : name.substring( index + 2 ) );
        
    }// getLocalName

    
    /**
     * Return the destination local name from the given destination
     * object, which may contain routing information. The routing information
     * is delimited by "::". If no routing information exists then
     * the name given is returned. This is a helper method that calls
     * <code>getLocalName( String )</code> but take care of getting
     * the Destination name.
     */
    
    static String getDestinationLocalName( Destination dest )
    throws JMSException {
        
        // A null destination gives null rather than an exception.
        if ( dest == null )
            return ( null );

        // Anything that is not a Queue is cast to Topic, so other Destination types throw
        // ClassCastException.
        if (dest instanceof javax.jms.Queue )

            return
                DestinationUtil.getLocalName ( ( (javax.jms.Queue) dest ).getQueueName() );
        else
            
            return
                DestinationUtil.getLocalName( ( (javax.jms.Topic) dest).getTopicName() );
        
    } // getDestinationLocalName

    
    /**
     * Return the destination routing prefix from the given destination
     * name, which may contain routing information. The routing information
     * is delimited by "::". If no routing information exists then
     * null is returned.
     */
    
    static String getRoutingPrefix( String name ) {
        
        // check for a routing prefix delimiter
        
        int index = name.lastIndexOf( "::" );
        
        // Everything before the last "::" is the prefix: "a::b::q" gives "a::b".
        return ( index == -1 ? null : name.substring( 0, index ) );
        
    }// getRoutingPrefix

    
    /**
     * Return the destination routing prefix from the given destination
     * object, which may contain routing information. The routing information
     * is delimited by "::". If no routing information exists then
     * null is returned. This is a helper method that calls
     * <code>getRoutingPrefix( String )</code> but take care of getting
     * the Destination name.
     */
    
    static String getDestinationRoutingPrefix( Destination dest )
    throws JMSException {
        
        if ( dest == null )
        return ( null );
        
        if ( dest instanceof javax.jms.Queue )

            return
            DestinationUtil.getRoutingPrefix ( ( (javax.jms.Queue) dest ).getQueueName() );
        
        else
            
            return
            DestinationUtil.getRoutingPrefix( ( (javax.jms.Topic) dest ).getTopicName() );
        
    } // getDestinationRoutingPrefix

    /**
     * Returns <code>true</code> if the destination name
     * contains routing information.
     */
    
    static boolean hasRoutingPrefix( String name ) {
        
        // A name that starts with "::" also counts as routed.
        return ( name.lastIndexOf( "::" ) > -1 );
        
    } // hasRoutingPrefix

    
    /**
     * Returns <code>true</code> if the destination name
     * contains a routing prefix.
     */
    
    static boolean isRoutedDestination( Destination dest )
    throws JMSException {
        
        // A null dest is not a Queue and falls through to the Topic cast.
        if ( dest instanceof javax.jms.Queue )

            return
                DestinationUtil.hasRoutingPrefix ( ( (javax.jms.Queue) dest ).getQueueName() );
        else
            
            return
                DestinationUtil.hasRoutingPrefix( ( (javax.jms.Topic) dest ).getTopicName() );
    } // isRoutedDestination

    
    /**
     * Validate the specified queue name.
     *
     * @param name the queue name.
     * @return true if name is valid.
     * @exception InvalidDestinationException a queue name is not valid.
     */
    
    static boolean validateQueueName( String name )
    throws InvalidDestinationException {
        
        // null and "" are both treated as empty.
        int length = (name == null ? 0 : name.length());

        if ( length == 0 ) {
            
            // the queue name should not be empty
            
            throw
                new InvalidDestinationException( prAccessor.getString( "QUEUE_EMPTY" ) );
            
        } else if ( length > MAX_QUEUE_NAME_LENGTH ) {
            
            // the queue name should not be too long
            
            String msg = prAccessor.getString( "QUEUE_NAME_TOO_LONG" );
            // The limit is counted in chars, so a name of exactly 256 chars passes.
            Object[] args = { Integer.toString( MAX_QUEUE_NAME_LENGTH ) };
            throw
                new InvalidDestinationException( prMessageFormat.format( msg, args ) );
            
        } else if ( name.indexOf( "$" ) != -1 ) {
            
            // the queue name should not include invalid characters
            
            throw
                new InvalidDestinationException( prAccessor.getString( "QUEUE_INVALID_CHARS" ) );
            
        } else {

            // If we made it this far the name may not have invalid characters,
            // but we do some additional checking for * and #. They may only
            // appear right after a '.' and must be followed by a '.' or end
            // the name

            StringBuffer nameBuf = new StringBuffer( name );

            // Index 0 is never checked as a wildcard, so a name starting with "*" or "#" passes
            // this loop.
            char c2 = nameBuf.charAt( 0 );

            for ( int i = 1; i < length; i++ ) {

                char c1 = nameBuf.charAt( i );

                if ( ( c1 == '*' ) || ( c1 == '#' ) ) {

                    // A wildcard needs a '.' before it and a '.' after it unless it ends the name:
                    // "a.*" and "a.*.b" pass, "a*" and "a.*b" fail.
                    if ( ( c2 != '.' ) || ( ( i + 1 < length ) && ( nameBuf.charAt( i + 1 ) != '.' ) ) ) {

                        // the queue name should not include invalid characters

                        throw
                            new InvalidDestinationException( prAccessor.getString( "QUEUE_INVALID_CHARS" ) );

                    } // if

                } // if

                // c2 always holds the char before c1.
                c2 = c1;

            } // for

            // The name SonicMQ.routingQueue is reserved

            if ( name.equals( "SonicMQ.routingQueue" ) ) {

                // trying to access a queue that is not usable in JMS

                throw
                    new InvalidDestinationException( prAccessor.getString( "QUEUE_INVALID_ACCESS" ) );

            } else {

                // basic queue name passed all the rules
                
                return ( true );

            } // if

        } // if (length == 0) ...
        
    } // validateQueueName

    
    /**
     * Validate the specified routing name.
     *
     * @param name the routing name.
     * @return true if name is valid.
     * @exception InvalidDestinationException a routing name is not valid.
     */
    
    static boolean validateRoutingName( String name )
    throws InvalidDestinationException {
        
        // A routing name may be null or empty; both are valid.
        int length = (name == null ? 0 : name.length());
        
        if ( length > MAX_ROUTING_NAME_LENGTH ) {
            
            // the routing name should not be too long
            
            String msg = prAccessor.getString( "ROUTING_NAME_TOO_LONG" );
            Object[] args = { Integer.toString( MAX_ROUTING_NAME_LENGTH ) };
            throw
                new InvalidDestinationException( prMessageFormat.format( msg, args ) );

        } else if (length > 0) {
            
            // A routing name is considered to have length 0 if it has length 0 or
            // length null. If the name is not null and length > 0, then the length
            // is valid per above. Now lets validate characters

            if ( name.indexOf( "$" ) != -1 || name.indexOf( "\"" ) != -1 ) {
                
                // the routing name should not include invalid characters
                
                throw
                    new InvalidDestinationException( prAccessor.getString( "ROUTING_NAME_INVALID_CHARS" ) );
                
            } else if ( name.indexOf( "::" ) != -1 ) {
                
                // the routing name should not match "hop::routing_name" pattern
                
                throw
                    new InvalidDestinationException( prAccessor.getString( "ROUTING_NAME_MULTI_HOP" ) );
                
            } else {
                
                // basic routing name passed all the rules
                
                return ( true );

            }
            
        } else {

            // basic routing name passed all the rules

            return ( true );

        } // if
        
    } // validateRoutingName

    
    /**
     * Validate the specified topic name.
     *
     * @param name the topic name.
     * @return true if name is valid.
     * @exception InvalidDestinationException a topic name is not valid.
     */
    
    static boolean validateTopicName( String name )
    throws InvalidDestinationException {
        // validation for topic name:

        int length = (name == null ? 0 : name.length());
        
        // null and "" are both rejected as empty.
        if ( length == 0 ) {
            
            // the topic name should not be empty
            
            throw
                new InvalidDestinationException( prAccessor.getString( "TOPIC_EMPTY" ) );
            
        } else if ( length > MAX_TOPIC_NAME_LENGTH ) {
            
            // the topic name should not be too long
            
            String msg = prAccessor.getString( "TOPIC_NAME_TOO_LONG" );
            Object[] args = { Integer.toString( MAX_TOPIC_NAME_LENGTH ) };
            throw
                new InvalidDestinationException( prMessageFormat.format( msg, args ) );

        } else if ( name.indexOf( "$" ) != -1 ) {
            
            // the topic name should not include invalid characters
            
            throw
                new InvalidDestinationException( prAccessor.getString( "TOPIC_INVALID_CHARS" ) );

        } else {

            // If we made it this far the name may not have invalid characters,
	    // but we do some additional checking for * and #. They may only
	    // appear right after a '.' and must be followed by a '.' or end
	    // the name

	    StringBuffer nameBuf = new StringBuffer(name);
	    // Index 0 is never checked as a wildcard, so "*" or "#.a" passes this loop.
	    char c2 = nameBuf.charAt(0);
	    for (int i=1; i < length; i++)
	    {
		char c1 = nameBuf.charAt(i);
		if ((c1 == '*') || (c1 == '#'))
		{
		    // A wildcard needs a '.' before it and a '.' after it unless it ends the name: "a.#"
		    // passes, "a#" fails.
		    if ((c2 != '.') || ((i + 1 < length) && (nameBuf.charAt(i+1) != '.')))
		    {
		        // the topic name should not include invalid characters

		        throw
                		        new InvalidDestinationException( prAccessor.getString( "TOPIC_INVALID_CHARS" ) );
		    }
		}
		c2 = c1;
	    }

            // basic topic name passed all the rules

            return ( true );

        } // if
        
    } // validateTopicName
    
    
} // DestinationUtil
