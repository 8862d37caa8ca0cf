/*
 * Publishes GMS messages on one stream's topic and implements blocking request/reply over it.
 * createMessage builds JMS messages from the stream's session and wraps them. sendMessage and
 * broadcast unwrap messages with convertMessage, stamp destination and stream-ID properties, and
 * publish non-persistently with a fixed time to live. Each publisher owns a temporary reply topic
 * and a subscriber on it, both made on a session that every publisher shares through
 * SonicMQContext. request locks that session while it waits for a reply whose correlation ID
 * matches the request's message ID.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_Destination;
import com.zenvotro.gxo.GMS_DestinationSelector;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageSelector;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.gxo.GXO_MsgBodyUnsupportedException;
import com.zenvotro.gxo.GXO_MsgTypeUnsupportedException;
import com.zenvotro.util.misc.LogManager;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class GMS_PublisherImpl implements GMS_StreamPublisher {

  private TopicSession        m_session;
  private TopicPublisher      m_publisher;
  private GMS_StreamImpl      m_parentStream;
  private Topic               m_requestReplyTopic;
  private TopicSubscriber     m_requestReplySubscriber;
  /**
   * Time to live passed to each publish, in milliseconds as JMS defines it, so undelivered
   * messages expire after 10 seconds.
   */
  private static final long   TTL = 10000;
  /**
   * Its string form decides below whether the reply subscriber gets a message selector.
   */
  private GMS_MessageSelector m_baseSelector = new GMS_BaseMessageSelector();

  public GMS_PublisherImpl( TopicPublisher publisher, TopicSession session, GMS_StreamImpl parent ) {
    m_publisher = publisher;
    m_parentStream = parent;
    try {
      // non persistent delivery
      m_publisher.setDeliveryMode( DeliveryMode.NON_PERSISTENT );
    }
    catch ( JMSException e ) {
      LogManager.err( "Publisher", "Unable to set non persistent mode", e );
    }

    m_session = session;
    try {
      // re-use the shared request/reply session if it is already present
      long starttime, endtime;
      // The first publisher creates the session and every later one reuses it, until
      // GMS_StreamFactoryImpl.dispose resets it to null.
      if ( SonicMQContext.s_requestReplySession == null ) {
        starttime = System.currentTimeMillis();
        SonicMQContext.s_requestReplySession = m_parentStream.m_topicConnection.createTopicSession( false, Session.AUTO_ACKNOWLEDGE );
        endtime = System.currentTimeMillis();
        LogManager.log( 9, "GMS-Perf", "------------- " + ( ( float ) ( endtime - starttime ) / 1000 ) + " sec to create topic session" );
      }

      // create temp topic
      starttime = System.currentTimeMillis();
      // Each publisher gets its own temporary topic, which request sets as JMSReplyTo, so replies
      // to different publishers land on different subscribers.
      m_requestReplyTopic = SonicMQContext.s_requestReplySession.createTemporaryTopic();
      endtime = System.currentTimeMillis();
      LogManager.log( 9, "GMS-Perf", "-------------- " + ( ( float ) ( endtime - starttime ) / 1000 ) + " sec to create temp topic" );

      starttime = endtime;
      // An empty selector string gets a plain subscriber. Otherwise the selector is applied with
      // noLocal set, which drops messages published through the same connection.
      if ( m_baseSelector.toString().length() == 0 )
        m_requestReplySubscriber = SonicMQContext.s_requestReplySession.createSubscriber( m_requestReplyTopic );
      else
        m_requestReplySubscriber = SonicMQContext.s_requestReplySession.createSubscriber( m_requestReplyTopic,
            m_baseSelector.toString(), true );
      endtime = System.currentTimeMillis();
      LogManager.log( 9, "GMS-Perf", "----------- " + ( ( float ) ( endtime - starttime ) / 1000 ) + " sec to create subscriber" );
    }
    catch ( JMSException e ) {
      // Failures here are logged, not thrown, so the publisher is still built and the reply fields
      // keep whatever was set before the failure.
      LogManager.err( "GMS_PublisherImpl", "Unable to create request/reply session", e );
    }
  }

  public GMS_DestinationSelector createDestinationSelector( String name ) {
    // Names other than the two listed yield null.
    if ( name.equals( "GMS_MulticastDestinationSelector" ) )
      return new GMS_MulticastDestinationSelector();
    else if ( name.equals( "GMS_UserDestinationSelector" ) )
      return new GMS_UserDestinationSelector();
    return null;
  }

  public GMS_Message createMessage( short msgType, short bodyType ) throws GXO_Exception {
    GMS_Message msg = null;
    Message m = null;

    try {
      // Only text, object and bytes bodies produce a message. Map and XML bodies throw, and any
      // other value leaves both m and msg null.
      switch ( bodyType ) {
        case GMS_Message.BODYTYPE_TEXT:
          m = m_session.createTextMessage();
          msg = new GMS_TextMessageImpl( ( TextMessage ) m );
          break;

        case GMS_Message.BODYTYPE_MAP:
          throw new GXO_MsgTypeUnsupportedException( msgType );

        case GMS_Message.BODYTYPE_OBJECT:
          m = m_session.createObjectMessage();
          msg = new GMS_ObjectMessageImpl( ( ObjectMessage ) m );
          break;

        case GMS_Message.BODYTYPE_BYTES:
          m = m_session.createBytesMessage();
          msg = new GMS_BytesMessageImpl( ( BytesMessage ) m );
          break;

        case GMS_Message.BODYTYPE_XML:
          throw new GXO_MsgTypeUnsupportedException( msgType );
      }

      // an unknown body type leaves no message, for the check below
      if ( msg != null )
        msg.setProperty( GXO_JMSConstants.GXO_MESSAGE_TYPE, String.valueOf( msgType ) );
    }
    catch ( JMSException e ) {
      LogManager.err( "GMS_Publisher", "Unable to create message", e );
    }
    // This null check catches both an unknown body type and a JMSException logged above, and turns
    // either into a GXO_Exception.
    if ( m == null )
      throw new GXO_Exception( "Unable to create message" );

    return msg;
  }

  public static Message convertMessage( GMS_Message m ) throws GXO_Exception {
    Message msg;

    // The cast chosen by the body type must match the wrapper's class. A GMS_ObjectMessageImpl
    // reports BODYTYPE_OBJECT, for example, so it takes the object branch; any mismatch fails with
    // a ClassCastException.
    switch ( ( int ) m.getBodyType() ) {
      case GMS_Message.BODYTYPE_BYTES:
        msg = ( ( GMS_BytesMessageImpl ) m ).getJMSMessage();
        break;

      case GMS_Message.BODYTYPE_OBJECT:
        msg = ( ( GMS_ObjectMessageImpl ) m ).getJMSMessage();
        break;

      case GMS_Message.BODYTYPE_TEXT:
        msg = ( ( GMS_TextMessageImpl ) m ).getJMSMessage();
        break;

      default:
        throw new GXO_MsgBodyUnsupportedException( m );
    }
    return msg;
  }

  public GMS_Message request( GMS_Message m, GMS_Destination d, long timeout ) throws GXO_Exception {
    try {
      long starttime = System.currentTimeMillis();
      Message msg = convertMessage( m );
      long endtime = System.currentTimeMillis();
      LogManager.log( 9, "GMS-Perf", "-------------- " + ( ( float ) ( endtime - starttime ) / 1000 ) + " sec to create Subscriber" );

      starttime = endtime;
      // The reply topic is written onto the JMS message itself, so the responder sees where to
      // send its answer.
      msg.setJMSReplyTo( m_requestReplyTopic );
      // give request/reply messages top priority
      m.setPriority( 9 );

      // sendMessage publishes with the priority it reads through m.getPriority() and adds the
      // destination and stream-ID properties.
      sendMessage( m, d );
      endtime = System.currentTimeMillis();
      LogManager.log( 9, "GMS-Perf", "-------------- " + ( ( float ) ( endtime - starttime ) / 1000 ) + " sec to send message" );

      starttime = endtime;

      // use the shared session as a lock so that interleaving requests do not pick up each other's replies
      synchronized ( SonicMQContext.s_requestReplySession ) {
        // The deadline starts only once the lock is held, so time spent waiting behind another
        // request does not count against this timeout.
        long waitend = System.currentTimeMillis() + timeout;
        // hope that the reply is ready right away
        msg = m_requestReplySubscriber.receive( 5 );
        // By JMS rules the provider assigns JMSMessageID on publish, so this is the ID the
        // responder copies into JMSCorrelationID.
        Message originalMsg = m.getJMSMessage();
        // make sure a message is the response to this request: a late one, there already or coming while we wait, is dropped
        while ( msg == null || !originalMsg.getJMSMessageID().equals( msg.getJMSCorrelationID() ) ) {
          if ( msg != null )
            LogManager.warn( "GMS_Publisher", "Got a message that does not correspond to request.  Assume a late message" );
          // wait for the reply based on the timeout or forever if the caller specified 0
          long left = waitend - System.currentTimeMillis();
          msg = null;
          // Worked case: with timeout 3000, a stray reply arriving 1000 ms in is logged and
          // dropped, left is about 2000, and receive(2000) waits for the rest. Once left reaches
          // zero or a receive returns null, the loop ends with msg null. A timeout of 0 never
          // breaks here and blocks in receive().
          if ( timeout != 0 && left <= 0 )
            break;
          msg = ( timeout == 0 ) ? m_requestReplySubscriber.receive() : m_requestReplySubscriber.receive( left );
          if ( msg == null )
            break;
        }
      }
      endtime = System.currentTimeMillis();
      LogManager.log( 9, "GMS-Perf", "-------------- " + ( ( float ) ( endtime - starttime ) / 1000 ) + " sec to receive" );

      if ( msg != null ) {
        LogManager.log( 10, "Publisher", "Got response [correl=" + msg.getJMSCorrelationID() + "] message: " + msg );
        // A matched reply is wrapped through the subscriber side's converter. With no match, the
        // method returns null rather than throwing.
        return GMS_SubscriberImpl.convertMessage( msg );
      }
      else {
        LogManager.log( 10, "Publisher", "Response timed out on " + msg );
        return null;
      }
    }
    catch ( JMSException e ) {
      throw new GXO_JMSException( e );
    }
  }

  public void sendMessage( GMS_Message m, GMS_Destination d ) throws GXO_Exception {
    Message msg = convertMessage( m );
    // The destination must be a GMS_DestinationImpl, and its string is stored as the destination
    // property.
    String dstString = ( ( GMS_DestinationImpl ) d ).getDestinationString();

    m.setProperty( GXO_JMSConstants.GXO_DESTINATION_PROPERTY, dstString );
    // Subscribers of this same stream use this stream ID in their default selector to exclude
    // their own stream's messages.
    m.setProperty( GXO_JMSConstants.GXO_STREAMID_PROPERTY, m_parentStream.getStreamID() );

    try {
      m_publisher.publish( msg, DeliveryMode.NON_PERSISTENT, ( int ) m.getPriority(), TTL );
      if ( m.getBodyType() == GMS_Message.BODYTYPE_TEXT )
        LogManager.log( 10, "Publisher", "Sent Message [dst=" + dstString + ",streamID=" + m_parentStream.getStreamID() + "]: "
            + m );
    }
    catch ( JMSException e ) {
      throw new GXO_Exception();
    }
  }

  public void broadcast( GMS_Message m ) throws GXO_Exception {
    // Conversion comes first, so a body type that cannot be published fails before any property is
    // changed.
    Message msg = convertMessage( m );
    // special case - broadcast to all users and reset any previously set destinations
    m.setProperty( GXO_JMSConstants.GXO_DESTINATION_PROPERTY, GXO_JMSConstants.GXO_DESTINATION_ALL );
    // add the stream id to any broadcast just like any other msg
    m.setProperty( GXO_JMSConstants.GXO_STREAMID_PROPERTY, m_parentStream.getStreamID() );

    try {
      m_publisher.publish( msg, DeliveryMode.NON_PERSISTENT, ( int ) m.getPriority(), TTL );
      if ( m.getBodyType() == GMS_Message.BODYTYPE_TEXT )
        LogManager.log( 10, "Publisher", "Broadcast message " + m + " with destionation "
            + m.getProperty( GXO_JMSConstants.GXO_DESTINATION_PROPERTY ) + " on topic " + m_parentStream.getName() );
    }
    catch ( JMSException e ) {
      throw new GXO_JMSException( e );
    }
  }
}
