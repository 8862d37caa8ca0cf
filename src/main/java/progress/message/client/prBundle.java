/*
 * Supplies the client package's texts as a table of key and TranslatableString rows, handed out by
 * getContents. prAccessor.getString loads this class by its full name, first through
 * ResourceBundle.getBundle and then by reflection, and passes its key to the bundle's
 * getTranString; when loading or lookup fails it returns the key itself, so a caller then sees
 * "QUEUE_EMPTY" rather than "The queue name is empty". The table is static, so every instance
 * serves the same rows.
 */
package progress.message.client;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * Resource bundle of the client package: the texts of the JMS client's exceptions. A text that
 * ends in ": " or a space has a value appended by its caller; "{0}" and "{1}" are filled by
 * prMessageFormat.
 */
public class prBundle extends ProgressResources {

    /**
     * Each row pairs a key, the name callers pass to prAccessor.getString, with a
     * TranslatableString built from the English text, a short name such as Connection or
     * QueueSender, a number, an empty string and true. The rows are in ASCII order of key, where
     * the underscore sorts after the letters, so QUEUE_NAME_TOO_LONG comes before
     * Q_RECEIVER_CLOSED and TOPIC_NAME_TOO_LONG before TOP_PUB_ALREADY_SET. In CONN_ALREADY_EXISTS
     * the two slots take the connection ID and then the user, as in "A connection with ID c1
     * already exists for user u1". The final modifier fixes only the array reference, not its
     * rows.
     */
    static final Object[][] contents = {
        {"CLIENT_ID_ALREADY_SET", new TranslatableString("The client ID has already been set and cannot be changed", "Connection", 56.0, "", true)},
        {"CONN_ALREADY_EXISTS", new TranslatableString("A connection with ID {0} already exists for user {1}", "Connection", 52.0, "", true)},
        {"CONN_INVALID_CLIENT_ID", new TranslatableString("The client ID must not contain #, *, $ or .: ", "Connection", 45.0, "", true)},
        {"CONN_INVALID_USER", new TranslatableString("Invalid user name or password", "Connection", 29.0, "", true)},
        {"DEST_Q_ALREADY_SET", new TranslatableString("The sender already has a queue; use send(Message)", "QueueSender", 49.0, "", true)},
        {"DEST_Q_NULL", new TranslatableString("The sender has no queue; use send(Queue, Message)", "QueueSender", 49.0, "", true)},
        {"DISCARDABLE_INVALID", new TranslatableString("The DISCARDABLE delivery mode is not allowed here", "QueueSender", 49.0, "", true)},
        {"DURABLESUBSCRIBER_CANNOT_USE_REMOTE_TOPIC", new TranslatableString("A durable subscriber cannot use a routed (remote) topic", "DurableSubscriber", 55.0, "", true)},
        {"DURABLESUBSCRIPTION_INVALID_TEMP_TOPIC", new TranslatableString("A durable subscription cannot be made on a temporary topic", "DurableSubscriber", 58.0, "", true)},
        {"DUR_SUB_ALREADY_ACTIVE", new TranslatableString("The durable subscription is already active", "DurableSubscriber", 42.0, "", true)},
        {"INCOMPATIBLE_VERSION", new TranslatableString("Incompatible version: ", "Queue", 22.0, "", true)},
        {"INVALID_ACKMODE", new TranslatableString("Invalid acknowledge mode", "Session", 24.0, "", true)},
        {"INVALID_OBJECT_TYPE", new TranslatableString("Invalid object type", "BytesMessage", 19.0, "", true)},
        {"INVALID_PREFETCH_THRESHOLD", new TranslatableString("The prefetch threshold must not exceed the prefetch count", "QueueReceiver", 57.0, "", true)},
        {"MAP_MSG_BODY_READ_ONLY", new TranslatableString("The map message body is read-only", "MapMessage", 33.0, "", true)},
        {"MSG_BODY_READ_ONLY", new TranslatableString("The message body is read-only", "BytesMessage", 29.0, "", true)},
        {"MSG_BODY_WRITE_ONLY", new TranslatableString("The message body is write-only", "BytesMessage", 30.0, "", true)},
        {"MSG_DEST_NOT_Q", new TranslatableString("The destination is not a queue", "Message", 30.0, "", true)},
        {"MSG_DEST_NOT_TOPIC", new TranslatableString("The destination is not a topic", "Message", 30.0, "", true)},
        {"MSG_INVALID_BODY_TYPE", new TranslatableString("Invalid message body type", "Message", 25.0, "", true)},
        {"MSG_INVALID_OBJ_TYPE", new TranslatableString("Invalid object type for a property", "Message", 34.0, "", true)},
        {"MSG_PROPS_READ_ONLY", new TranslatableString("The message properties are read-only", "Message", 36.0, "", true)},
        {"MSG_TYPE_CONVERSN_INVALID", new TranslatableString("Invalid type conversion", "Message", 23.0, "", true)},
        {"MSG_UNKNOWN_DEST_TYPE", new TranslatableString("Unknown destination type: ", "Message", 26.0, "", true)},
        {"NOT_AUTH_RECV", new TranslatableString("Not authorized to receive from queue ", "QueueReceiver", 37.0, "", true)},
        {"NOT_AUTH_SEND", new TranslatableString("Not authorized to send to queue ", "QueueSender", 32.0, "", true)},
        {"OBJ_MSG_READ_ONLY", new TranslatableString("The object message body is read-only", "ObjectMessage", 36.0, "", true)},
        {"PRI_OUT_RANGE", new TranslatableString("The priority must be from 0 to 9", "QueueSender", 32.0, "", true)},
        {"QUEUEBROWSER_CANNOT_USE_REMOTE_QUEUE", new TranslatableString("A queue browser cannot use a routed (remote) queue", "QueueBrowser", 50.0, "", true)},
        {"QUEUERECEIVER_CANNOT_USE_REMOTE_QUEUE", new TranslatableString("A queue receiver cannot use a routed (remote) queue", "QueueReceiver", 51.0, "", true)},
        {"QUEUE_EMPTY", new TranslatableString("The queue name is empty", "DestinationUtil", 23.0, "", true)},
        {"QUEUE_INVALID_ACCESS", new TranslatableString("The queue name is reserved", "DestinationUtil", 26.0, "", true)},
        {"QUEUE_INVALID_CHARS", new TranslatableString("The queue name contains invalid characters", "DestinationUtil", 42.0, "", true)},
        {"QUEUE_NAME_TOO_LONG", new TranslatableString("The queue name is longer than {0} characters", "DestinationUtil", 44.0, "", true)},
        {"Q_RECEIVER_CLOSED", new TranslatableString("The queue receiver is closed", "QueueReceiver", 28.0, "", true)},
        {"REMOTE_TOPIC_ILLEGAL", new TranslatableString("A topic name must not hold a routing name", "Topic", 41.0, "", true)},
        {"ROUTING_NAME_INVALID_CHARS", new TranslatableString("The routing name contains invalid characters", "DestinationUtil", 44.0, "", true)},
        {"ROUTING_NAME_MULTI_HOP", new TranslatableString("A routing name may name only one node", "DestinationUtil", 37.0, "", true)},
        {"ROUTING_NAME_TOO_LONG", new TranslatableString("The routing name is longer than {0} characters", "DestinationUtil", 46.0, "", true)},
        {"SESSION_IS_ASYNC", new TranslatableString("The session delivers to message listeners; receive is not allowed", "Session", 65.0, "", true)},
        {"SESSION_IS_SYNC", new TranslatableString("The session is used with receive; message listeners are not allowed", "Session", 67.0, "", true)},
        {"SSN_EXCEPT_IN_MSG_LSTNR", new TranslatableString("Exception in message listener: ", "Session", 31.0, "", true)},
        {"SUBSCRIBER_CLOSED", new TranslatableString("The subscriber is closed", "TopicSubscriber", 24.0, "", true)},
        {"TOPICSUBSCRIBER_CANNOT_USE_REMOTE_TOPIC", new TranslatableString("A topic subscriber cannot use a routed (remote) topic", "TopicSubscriber", 53.0, "", true)},
        {"TOPIC_EMPTY", new TranslatableString("The topic name is empty", "DestinationUtil", 23.0, "", true)},
        {"TOPIC_INVALID_CHARS", new TranslatableString("The topic name contains invalid characters", "DestinationUtil", 42.0, "", true)},
        {"TOPIC_NAME_TOO_LONG", new TranslatableString("The topic name is longer than {0} characters", "DestinationUtil", 44.0, "", true)},
        {"TOP_PUB_ALREADY_SET", new TranslatableString("The publisher already has a topic; use publish(Message)", "TopicPublisher", 55.0, "", true)},
        {"TOP_PUB_INVALID_CHARS", new TranslatableString("A topic to publish to must not hold wildcards", "TopicPublisher", 45.0, "", true)},
        {"TOP_PUB_UNIDENT_TOPIC", new TranslatableString("The publisher has no topic; use publish(Topic, Message)", "TopicPublisher", 55.0, "", true)},
        {"XMLMESSAGE_001", new TranslatableString("Unable to read the XML text of the message", "XMLMessage", 42.0, "", true)},
        {"XMLMESSAGE_002", new TranslatableString("Unable to parse the XML text of the message", "XMLMessage", 43.0, "", true)},
        {"XMLMESSAGE_004", new TranslatableString("Unable to write the XML document to the message", "XMLMessage", 47.0, "", true)},
        {"XMLMESSAGE_005", new TranslatableString("Unable to create the XML DOM message class", "XMLMessage", 42.0, "", true)},
        {"XMLMESSAGE_006", new TranslatableString("The XML DOM class cannot change while the message holds a document", "XMLMessage", 66.0, "", true)}
    };

    /**
     * Hands over the static table itself rather than a copy, so every instance and every caller
     * sees the same rows, and a row changed through the returned array is changed for all of them.
     * A new text needs a row here under a key not yet used, fetched afterwards with
     * prAccessor.getString under that same key.
     */
    public Object[][] getContents() {
        return contents;
    }
}
