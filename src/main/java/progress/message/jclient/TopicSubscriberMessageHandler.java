package progress.message.jclient;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

/** Message handler for <code>TopicSubscriber</code>. */

class TopicSubscriberMessageHandler 
    
    implements IMessageHandler {

    private final TopicSubscriber topicSubscriber;

    TopicSubscriberMessageHandler(TopicSubscriber ts) {

        topicSubscriber = ts;

    } // create


    public void handleMessage(progress.message.zclient.Session ses, Envelope env) {

        // A local message is dispatched and completed without reaching the consumer queue, so it
        // is dropped.
        if (topicSubscriber.noLocal &&
                env.getBrokerID() == topicSubscriber.session.connection.getConnectionId() &&
                (env.getConnectionAndLocalID() >> 16) == topicSubscriber.session.connection.getBrokerSequence()) {

            // filter out messages published by this connection
            try {
                topicSubscriber.dispatchEnvelope(env);
                topicSubscriber.completeEnvelope(env);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }


        Message msg = null;

        try {
            // If the message cannot be built, the connection's exception listener is told and the
            // envelope is acknowledged and completed, as for a message the selector refuses.
            msg = TopicSubscriber.toMessageFor( topicSubscriber, env );

            if ( topicSubscriber.selector == null || topicSubscriber.selector.match( msg ) ) {

                topicSubscriber.getMessageQueue().receiveMessage( msg );

            } else {

                // discard message and acknowledge it
                try {
                    topicSubscriber.dispatchEnvelope(env);
                    topicSubscriber.completeEnvelope(env);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch ( JMSException jmsEx ){

            topicSubscriber.session.connection.notifyException(jmsEx);
            try {
                topicSubscriber.dispatchEnvelope(env);
                topicSubscriber.completeEnvelope(env);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    } // handleMessage

} // TopicSubscriberMessageHandler
