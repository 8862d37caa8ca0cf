/*
 * Checks the topic name rules of DestinationUtil.validateTopicName. The wildcards * and # are
 * accepted only as a whole dot-separated level, and a level that mixes them or $ with other
 * characters is refused. Empty names and names over 256 characters raise
 * InvalidDestinationException with the exact texts asserted here.
 */
package progress.message.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jms.InvalidDestinationException;

import org.junit.Test;

/**
 * The name rules that every topic and queue of J1-J5 passes through, with the texts of the
 * client bundle.
 */
public class DestinationNameTest {

    @Test
    public void wildcardsMustBeWholeLevels() throws Exception {
        assertTrue(DestinationUtil.validateTopicName("a.*.b"));
        assertTrue(DestinationUtil.validateTopicName("a.#"));
        assertRefused("a.b*", "The topic name contains invalid characters");
        assertRefused("a.*b", "The topic name contains invalid characters");
        assertRefused("a.$b", "The topic name contains invalid characters");
    }

    @Test
    public void emptyAndTooLongNamesAreRefused() throws Exception {
        assertRefused("", "The topic name is empty");
        StringBuffer longName = new StringBuffer();
        // 257 characters, one past the 256 limit named in the message.
        for (int i = 0; i < 257; i++)
            longName.append('x');
        assertRefused(longName.toString(), "The topic name is longer than 256 characters");
    }

    private static void assertRefused(String topic, String text) {
        // The test fails unless validateTopicName throws; any return value, true or false, reaches
        // fail with the name as its message.
        try {
            DestinationUtil.validateTopicName(topic);
            fail(topic);
        } catch (InvalidDestinationException e) {
            assertEquals(text, e.getMessage());
        }
    }
}
