package progress.message.jclient;

import java.util.Enumeration;

import progress.message.client.EGeneralException;

/** Enumeration for <code>QueueBrowser</code>. */

class QueueBrowserEnumeration

	implements Enumeration {

    // The queueBrowser we work for

    private final QueueBrowser queueBrowser;

    QueueBrowserEnumeration( QueueBrowser queueBrowser ) {

        this.queueBrowser = queueBrowser;

    } // create


    /** Returns true if this <code>Enumeration</code> contains more elements.
      * The method may block for up to 5 seconds waiting for a message. */

    public boolean hasMoreElements() {
	
	// If any local messages waiting, return true immediately.

	if ( ! queueBrowser.messageBuffer.isEmpty() ) {

	    return ( true );

	} // if
	    
	// If the queueBrowser thread has marked this enumeration done, return
	// false.

	if ( QueueBrowser.isBrowseEnded( queueBrowser ) ) {

	    // The broker has announced the end of the browse; the caller sees no more elements.
	    return ( false );

	} // if
	    
	// There are no local messages waiting, and the enumerator is still
	// enumerating, so, try to publish a message, possibly blocking until
	// that happens.

	try {

	    // A failed publish is only printed; the wait below still runs.
	    queueBrowser.publishIfRoom();

	} catch ( EGeneralException egEx ){

	    egEx.printStackTrace();

	} // catch
	
	// Wait for a while to see if any messages show up.

	if ( queueBrowser.messageBuffer.anyMessage( 5000 ) ) {

	    return ( true );

	} else if ( QueueBrowser.isBrowseEnded( queueBrowser ) ) {

		return ( false );

	} else {

		// A message may arrive after the 5000 ms wait while the enumeration is still running, so
		// the answer stays true.
		return ( true );

	} // if

    } // hasMoreElements


    /** Returns the next message in the queue and removes it from the list,
      * waiting up to 10 seconds for one to arrive.

      * @return            the next element in this enumeration, or
      *                    <code>null</code> if none arrived in time or the
      *                    browser is closed */

    public synchronized Object nextElement() {
        
        // Try to publish another message, possibly blocking until the
	// broker can accept the request.

	try {

	    queueBrowser.publishIfRoom();

	} catch ( EGeneralException egEx ) {

	    egEx.printStackTrace();

	} // catch

        // Wait at most for a while to see if any messages showed up.

	Message msgReturn =
	    queueBrowser.messageBuffer.nextMessage( 10000 );

	// A closed browser returns null even when a message was dequeued.
	if ( queueBrowser.isClosed() ) {

	    return ( null );

	} else {

	    // Either we have a message, or the wait timed out.

	    return ( msgReturn );

	} // if

    } // nextElement

} // QueueBrowserEnumeration
