/*
 * Checks the message selector parser and evaluator against one TextMessage. setUp gives the
 * message properties of each numeric type, two strings and a boolean. check parses each selector
 * with Selector.MessageSelector and asserts what match returns for that message. The tests group
 * selectors by their expected outcome. assertRefused instead expects parsing to throw
 * ParseException or TokenMgrError with an exact message. A fresh message is built before every
 * test, so header values set in one test never reach another.
 */
package progress.message.jclient.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import javax.jms.DeliveryMode;

import org.junit.Before;
import org.junit.Test;

import progress.message.jclient.TextMessage;

/**
 * The selector rules that decide which messages a subscriber (or a queue receiver at the broker)
 * gets, evaluated on client messages.
 */
public class SelectorTest {

    /**
     * Rebuilt by setUp before each test; no property x is ever set on it, so selectors naming x
     * see a missing value.
     */
    private TextMessage msg;

    @Before
    public void setUp() throws Exception {
        msg = new TextMessage();
        // One property per numeric type (int, long, float, double, short) lets the arithmetic
        // selectors mix operand types.
        msg.setIntProperty("i", 5);
        msg.setLongProperty("l", 10L);
        msg.setFloatProperty("f", 1.5f);
        msg.setDoubleProperty("d", 2.5);
        msg.setShortProperty("sh", (short)4);
        msg.setStringProperty("s", "abc");
        // u holds the characters _ and % literally, so LIKE patterns can match them either through
        // an escape character or as plain wildcards.
        msg.setStringProperty("u", "a_b%c");
        msg.setBooleanProperty("b", true);
    }

    private void check(boolean expected, String... selectors) throws Exception {
        // The selector text doubles as the assertion message, so a failure names the selector; a
        // new parser is built for each string.
        for (String s : selectors)
            assertEquals(s, expected, new Selector(new StringReader(s)).MessageSelector().match(msg));
    }

    @Test
    public void literalsAndArithmetic() throws Exception {
        // Integer division stays integral: l / 4 is 10/4 = 2, while l / 4.0 is 2.5. sh - -1 is 4 +
        // 1 = 5. i / 0 must compare greater than a million, so dividing by zero raises no error
        // here.
        check(true, "i = 5.0", "i + l = 15", "l / 4 = 2", "l / 4.0 = 2.5", "d * 2 = i", "f = 1.5",
            "sh - -1 = i", "-i = -5", "1 + 2 * 3 = 7", "(1 + 2) * 3 = 9", "10 - 2 - 3 = 5",
            "7E3 = 7000", "-57.9E2 = -5790", ".5 = 0.5", "7. = 7", "i / 0 > 1000000");
        // Adding a string to a number gives no match, and TRUE AND (i = 1), being TRUE AND false,
        // is false.
        check(false, "i + s = 5", "TRUE AND i = 1");
    }

    @Test
    public void comparisonsAndTypeMismatch() throws Exception {
        // 'it''s' shows a doubled quote standing for one quote inside a literal; the bare boolean
        // property b is a whole selector by itself.
        check(true, "i <> 4", "i > 4 AND i >= 5 AND i < 6 AND i <= 5", "s = 'abc'", "s <> 'abd'",
            "b = TRUE", "b", "'it''s' = 'it''s'");
        // strings only compare with = and <>, and a mismatch is unknown (so is its NOT)
        check(false, "i > 5", "s > 'a'", "NOT s > 'a'", "s = 5", "NOT s = 5", "s <> 5", "b = 1", "FALSE");
    }

    @Test
    public void threeValuedLogicWithNull() throws Exception {
        // With x unset, x = 1 is unknown, and unknown OR true is true. In the last selector, i = 5
        // OR (x = 1 AND i = 4) is true OR false, so it is true. Grouping as (i = 5 OR x = 1) AND i
        // = 4 would give false, so AND must bind tighter than OR.
        check(true, "x = 1 OR i = 5", "NOT (x = 1 AND i = 4)", "i = 5 OR x = 1 AND i = 4");
        // Unknown never matches, and NOT keeps it unknown. x = 1 AND i = 5 is unknown AND true,
        // and x = 1 OR i = 4 is unknown OR false; both stay unknown.
        check(false, "x = 1", "NOT x = 1", "x = 1 AND i = 5", "x = 1 OR i = 4", "NOT (x = 1 OR i = 4)");
    }

    @Test
    public void betweenInLike() throws Exception {
        // BETWEEN includes its ends, since 5 matches 1 AND 5. Keywords are case-insensitive. _
        // matches one character and % any run. 'a_b%' matches u because the wildcards also cover a
        // literal _ and %.
        check(true, "i BETWEEN 1 AND 5", "i not between 6 and 9", "s IN ('x', 'abc')", "s NOT IN ('x')",
            "s LIKE 'a%'", "s LIKE '_b_'", "s NOT LIKE 'x%'", "u LIKE 'a!_b!%c' ESCAPE '!'", "u LIKE 'a_b%'");
        // With x unset, NOT BETWEEN, NOT IN and NOT LIKE stay unknown and do not match. An int
        // never equals the string '5' in an IN list. 'a.*' fails, so a pattern is not read as a
        // regular expression.
        check(false, "i BETWEEN 6 AND 9", "x NOT BETWEEN 1 AND 2", "s IN ('x')", "x NOT IN ('x')",
            "i IN ('5')", "s LIKE 'a_'", "x NOT LIKE 'x%'", "u LIKE 'a!_bx%' ESCAPE '!'", "s LIKE 'a.*'");
    }

    @Test
    public void isNull() throws Exception {
        check(true, "x IS NULL", "i IS NOT NULL");
        check(false, "i IS NULL", "x is not null");
    }

    @Test
    public void headers() throws Exception {
        // Headers are set only in this test. The delivery mode is compared by its name,
        // 'PERSISTENT' or 'NON_PERSISTENT'.
        msg.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
        msg.setJMSPriority(7);
        msg.setJMSMessageID("ID:42");
        msg.setJMSTimestamp(1000L);
        msg.setJMSCorrelationID("corr");
        msg.setJMSType("t1");
        check(true, "JMSDeliveryMode = 'PERSISTENT'", "JMSPriority > 5", "JMSMessageID = 'ID:42'",
            "JMSTimestamp = 1000", "JMSCorrelationID = 'corr'", "JMSType = 't1'");
        msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
        check(true, "JMSDeliveryMode = 'NON_PERSISTENT'");
    }

    @Test
    public void emptySelectorMatchesAll() throws Exception {
        // A selector that is empty or only whitespace parses and matches every message.
        check(true, "", " \t\n");
    }

    @Test
    public void syntaxAndLexicalErrors() throws Exception {
        // Columns count from 1. In 'i =' the end of input is at column 4, one past the last
        // character.
        assertRefused("i =", "Encountered \"<EOF>\" at column 4. Was expecting: a literal, an identifier or (");
        assertRefused("i = 5 5", "Encountered \"5\" at column 7. Was expecting: <EOF>");
        assertRefused("AND = 1", "Encountered \"AND\" at column 1. Was expecting: a literal, an identifier or (");
        assertRefused("s IN (1)", "Encountered \"1\" at column 7. Was expecting: <string>");
        // After NOT, only BETWEEN, IN or LIKE may follow.
        assertRefused("i NOT = 5", "Encountered \"=\" at column 7. Was expecting: BETWEEN, IN or LIKE");
        // These three are rules on LIKE beyond the grammar. Its left side must be an identifier,
        // ESCAPE must be exactly one character, and the pattern may not end with the escape
        // character.
        assertRefused("'a' LIKE 'a'", "LIKE at column 5 needs an identifier on its left");
        assertRefused("s LIKE 'a' ESCAPE 'ab'", "ESCAPE 'ab' is not a single character");
        assertRefused("s LIKE 'a!' ESCAPE '!'", "LIKE pattern 'a!' ends with its escape character");
        // Lexical errors arrive as TokenMgrError. The literal opening at column 5 reads 'x'' as x
        // followed by an escaped quote and never closes.
        assertRefused("s = 'x''", "Lexical error at column 5: unterminated string literal");
        assertRefused("i # 5", "Lexical error at column 3: illegal character '#'");
    }

    private void assertRefused(String selector, String message) {
        try {
            // Only parsing is attempted; reaching fail means the selector was accepted.
            new Selector(new StringReader(selector)).MessageSelector();
            fail(selector);
        } catch (ParseException | TokenMgrError e) {
            assertEquals(message, e.getMessage());
        }
    }
}
