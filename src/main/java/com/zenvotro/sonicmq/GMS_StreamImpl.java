/*
 * Represents one named stream as a JMS topic and builds its publishers and subscribers on a
 * session supplied by GMS_StreamFactoryImpl. The constructor derives the topic name and a random
 * stream ID. It then builds a default selector that excludes messages carrying this stream's ID,
 * merged with the user selector held in SonicMQContext. Subscribers use that selector and
 * publishers stamp the stream ID onto what they send, so a stream does not receive messages it
 * published itself.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_Destination;
import com.zenvotro.gxo.GMS_DestinationSelector;
import com.zenvotro.gxo.GMS_MessageSelector;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GXO_AccessDeniedException;
import com.zenvotro.util.misc.LogManager;

import java.util.Random;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class GMS_StreamImpl implements GMS_Stream {

  /**
   * Seeded from the clock once per class load and shared by every stream.
   */
  private static Random   s_random           = new Random( System.currentTimeMillis() );
  private String          m_parentName;
  private String          m_name;
  private String          m_absoluteName;
  private TopicSession    m_session;
  private String          m_streamID;
  protected TopicConnection m_topicConnection;
  private GMS_MessageSelector m_defaultSelector; // use default selector for these concrete sessions

  public GMS_StreamImpl( String parentCtxName, String myName, TopicSession session, TopicConnection connection ) {
    m_parentName = parentCtxName;
    m_name = myName;
    m_session = session;
    m_topicConnection = connection;

    // create the string that will serve as the topic for this stream endpoint
    if ( m_parentName.endsWith( "/" ) )
      m_absoluteName = m_parentName + m_name;
    else
      m_absoluteName = m_parentName + '/' + m_name;

    // create a string to represent a unique id for this stream
    m_streamID = Long.toString( m_absoluteName.hashCode() + Thread.currentThread().hashCode() + s_random.nextLong() );
    // The ID is the decimal sum of the absolute name's hash, the creating thread's hash and a
    // random long, so two streams on the same name still differ with high probability. The sum may
    // be negative.
    LogManager.log( 10, "Stream", "New Stream ID: " + m_streamID );

    // create a selector for this stream that will block our own messages
    GMS_BaseMessageSelector ms = new GMS_BaseMessageSelector();
    // sendMessage and broadcast in GMS_PublisherImpl set this same property to the stream ID, and
    // this clause filters those messages out.
    ms.addNotEqualSelector( GXO_JMSConstants.GXO_STREAMID_PROPERTY, m_streamID );
    // merge this with the user selector so that only messages other than ours and for the user are received
    try {
      ms.mergeWithSelector( SonicMQContext.s_defaultSelector );
    }
    catch ( Exception e ) {
      // If the merge fails, the error is logged and the selector is kept as it stands after the
      // attempt.
      LogManager.err( "Stream", "Unable to merge selectors: '" + ms + "' and + '" + SonicMQContext.s_defaultSelector );
    }

    m_defaultSelector = ms;
  }

  protected String getStreamID() {
    return m_streamID;
  }

  protected GMS_MessageSelector getDefaultMessageSelector() {
    return m_defaultSelector;
  }

  public GMS_Destination findDestination( GMS_DestinationSelector d ) throws GXO_AccessDeniedException {
    // No lookup is done: the selector object itself is returned, so it must also implement
    // GMS_Destination or the cast fails.
    return ( GMS_Destination ) d;
  }

  public String getName() {
    return m_name;
  }

  protected TopicSubscriber createSonicMQSubscriber() throws JMSException {
    // The topic name is the absolute name, for example "/quotes" for parent "" and name "quotes",
    // or "a/quotes" for parent "a/".
    Topic topic = m_session.createTopic( m_absoluteName );
    long startime = System.currentTimeMillis();
    // noLocal is false, so messages from the same connection are delivered and only the stream-ID
    // clause of the selector filters out this stream's own output.
    TopicSubscriber subscriber = m_session.createSubscriber( topic, m_defaultSelector.toString(), false );
    long endtime = System.currentTimeMillis();
    LogManager.log( "GMS-Perf", "Create publisher on " + m_absoluteName + " in "
        + ( ( endtime - startime ) / ( float ) 1000 ) + " secs." );
    return subscriber;
  }

  public GMS_StreamSubscriber createSubscriber() {
    try {
      TopicSubscriber base = createSonicMQSubscriber();
      GMS_SubscriberImpl subscriber = new GMS_SubscriberImpl( base, m_session, m_topicConnection, m_defaultSelector );
      LogManager.log( 10, "Stream", "Creating subscriber on '" + m_absoluteName + "' with : "
          + m_defaultSelector + " query string" );
      return subscriber;
    }
    catch ( JMSException e ) {
      LogManager.err( "Stream", "Can not create subscriber", e );
    }
    // Returns null when the JMS call fails; the error is only logged.
    return null;
  }

  public GMS_StreamPublisher createPublisher() {
    try {
      long startime = System.currentTimeMillis();
      Topic topic = m_session.createTopic( m_absoluteName );
      long endtime = System.currentTimeMillis();

      // Passing this lets the publisher read the connection and the stream ID, which it needs for
      // its request/reply session and for outgoing properties.
      GMS_PublisherImpl publisher = new GMS_PublisherImpl( m_session.createPublisher( topic ), m_session, this );
      LogManager.log( "GMS-Perf", "Create publisher on " + m_absoluteName + " in "
          + ( ( endtime - startime ) / ( float ) 1000 ) + " secs." );
      LogManager.log( 10, "Stream", "Created Publisher on " + m_absoluteName );
      return publisher;
    }
    catch ( JMSException e ) {
      LogManager.err( "Stream", "Can not create publisher", e );
    }
    return null;
  }

  public String toString() {
    return "Stream[" + m_streamID + "] " + m_absoluteName;
  }
}
