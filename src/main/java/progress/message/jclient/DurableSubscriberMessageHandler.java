package progress.message.jclient;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

/** Message handler for <code>DurableSubscriber</code>. */

class DurableSubscriberMessageHandler implements IMessageHandler {

    private final DurableSubscriber durableSubscriber;

    DurableSubscriberMessageHandler( DurableSubscriber durableSubscriber ) {

        this.durableSubscriber = durableSubscriber;

    } // create

    public void handleMessage( progress.message.zclient.Session ses, Envelope env ) {

        // A message counts as local only when noLocal is set and both the broker ID and the upper
        // bits of the connection-and-local ID (shifted right by 16) match this connection.
        if ( ! ((durableSubscriber.noLocal) &&
                (env.getBrokerID() == durableSubscriber.connection.getConnectionId()) &&
                ((env.getConnectionAndLocalID() >> 16) == durableSubscriber.connection.getBrokerSequence()))){

            Message msg = null;

            try {

                // If the message cannot be built, the connection's exception listener is told and
                // the envelope is acknowledged, as for a message the selector refuses.
                msg = DurableSubscriber.createMessageFor(durableSubscriber, env );

                if ( durableSubscriber.selector == null || durableSubscriber.selector.match( msg ) ) {

                    durableSubscriber.getMessageQueue().receiveMessage( msg );

                } else {

                    // Message does not match the selector, acknowledge and drop it
                    try {

                        // Acknowledging the envelope drops the unmatched message at the broker, so
                        // it is not redelivered to this subscriber.
                        durableSubscriber.messageHandler.getSession().acknowledge( env );
                        durableSubscriber.acknowledgeEnvelope(env);

                    } catch ( Exception e1 ) {

                        e1.printStackTrace();

                    }

                }

            } catch ( JMSException jmsEx ){

                durableSubscriber.connection.notifyException(jmsEx);
                try {

                    durableSubscriber.messageHandler.getSession().acknowledge( env );
                    durableSubscriber.acknowledgeEnvelope( env );

                } catch ( Exception e1 ) {

                    e1.printStackTrace();

                }

            }

        } else {
            // Filter out messages from "this" local client
            // Ack so this is removed from the broker
            try {

                // Local messages are still acknowledged, so the durable subscription does not keep
                // them.
                durableSubscriber.messageHandler.getSession().acknowledge( env );
                durableSubscriber.acknowledgeEnvelope( env );

            } catch ( Exception e1 ) {

                e1.printStackTrace();

            }

        }

    } // handleMessage

} // DurableSubscriberMessageHandler
