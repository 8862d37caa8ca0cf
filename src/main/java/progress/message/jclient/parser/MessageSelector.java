package progress.message.jclient.parser;

import java.util.regex.Pattern;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A parsed message selector: one node of the expression tree built by {@link Selector}.
 * Values are Long (exact numbers), Double (approximate numbers), String and Boolean; null is
 * NULL / unknown, as in SQL's three-valued logic.
 */
public class MessageSelector
{
    /**
     * The order is relied on. EQ to GE follow the list in Selector.predicate, and ADD/SUB and
     * MUL/DIV follow the 0 or 1 from Selector.operator. The test op <= NE in eval picks out = and
     * <>.
     */
    static final int LITERAL = 0, IDENTIFIER = 1, NOT = 2, AND = 3, OR = 4, IS_NULL = 5, LIKE = 6,
        NEGATE = 7, EQ = 8, NE = 9, LT = 10, LE = 11, GT = 12, GE = 13, MUL = 14, DIV = 15, ADD = 16,
        SUB = 17;

    /**
     * Package-visible so that Selector can check for a bare identifier.
     */
    final int op;
    // the literal, the identifier name or the LIKE pattern
    private final Object value;
    private final MessageSelector left, right;

    MessageSelector(int op, Object value, MessageSelector left, MessageSelector right)
    {
        this.op = op;
        this.value = value;
        this.left = left;
        this.right = right;
    }

    /**
     * Tells whether a message is selected.
     *
     * @param m the message
     * @return true only if the selector is TRUE for the message (not FALSE or unknown)
     * @throws JMSException a header or property cannot be read
     */
    public boolean match(Message m) throws JMSException
    {
        return Boolean.TRUE.equals(eval(m));
    }

    private Object eval(Message m) throws JMSException
    {
        switch (op)
        {
        case LITERAL:
            return value;
        case IDENTIFIER:
            return lookup(m, (String)value);
        case NOT:
            Object x = left.eval(m);
            // NOT of unknown, or of a non-boolean value, stays unknown.
            return x instanceof Boolean ? Boolean.valueOf(!((Boolean)x).booleanValue()) : null;
        case AND:
        case OR:
            // FALSE decides AND and TRUE decides OR even when the other side is unknown
            Boolean decides = Boolean.valueOf(op == OR);
            x = left.eval(m);
            if (decides.equals(x))
                return decides;
            Object y = right.eval(m);
            if (decides.equals(y))
                return decides;
            // Reached only when neither side decides. Two booleans are then both the other value,
            // giving TRUE for AND and FALSE for OR.
            return x instanceof Boolean && y instanceof Boolean ? Boolean.valueOf(op == AND) : null;
        case IS_NULL:
            // Never unknown: a missing header or property gives null, so IS NULL is TRUE.
            return Boolean.valueOf(left.eval(m) == null);
        case LIKE:
            x = left.eval(m);
            // The pattern must match the whole value. A non-string value gives unknown.
            return x instanceof String ? Boolean.valueOf(((Pattern)value).matcher((String)x).matches()) : null;
        case NEGATE:
            x = left.eval(m);
            // Long negation wraps, so -Long.MIN_VALUE stays Long.MIN_VALUE.
            return x instanceof Long ? (Object)Long.valueOf(-((Long)x).longValue())
                : x instanceof Double ? Double.valueOf(-((Double)x).doubleValue()) : null;
        }
        // From EQ to SUB both sides are always evaluated; nothing short-cuts.
        Object x = left.eval(m), y = right.eval(m);
        if (!(x instanceof Number && y instanceof Number))
        {
            // strings and booleans only compare with = and <>; anything else is unknown
            return op <= NE && x != null && y != null && x.getClass() == y.getClass()
                ? Boolean.valueOf(x.equals(y) == (op == EQ)) : null;
        }
        // A Long mixed with a Double is computed in double: 3 / 2 gives Long 1, while 3 / 2.0
        // gives 1.5.
        boolean exact = x instanceof Long && y instanceof Long;
        long lx = ((Number)x).longValue(), ly = ((Number)y).longValue();
        double dx = ((Number)x).doubleValue(), dy = ((Number)y).doubleValue();
        switch (op)
        {
        case MUL:
            // Long arithmetic wraps on overflow instead of switching to double.
            return exact ? (Object)Long.valueOf(lx * ly) : Double.valueOf(dx * dy);
        case DIV:
            // Exact division by zero falls back to double: 1 / 0 gives Infinity, 0 / 0 gives NaN,
            // and nothing throws.
            return exact && ly != 0 ? (Object)Long.valueOf(lx / ly) : Double.valueOf(dx / dy);
        case ADD:
            return exact ? (Object)Long.valueOf(lx + ly) : Double.valueOf(dx + dy);
        case SUB:
            return exact ? (Object)Long.valueOf(lx - ly) : Double.valueOf(dx - dy);
        }
        // 2 marks a NaN operand: only <> holds
        int c = exact ? Long.compare(lx, ly) : dx < dy ? -1 : dx > dy ? 1 : dx == dy ? 0 : 2;
        switch (op)
        {
        case EQ:
            return Boolean.valueOf(c == 0);
        case NE:
            return Boolean.valueOf(c != 0);
        case LT:
            return Boolean.valueOf(c < 0);
        case LE:
            return Boolean.valueOf(c <= 0);
        case GT:
            // Long.compare gives only -1, 0 or 1, so c == 1 means greater, and the NaN marker 2
            // gives FALSE.
            return Boolean.valueOf(c == 1);
        default:
            // GE.
            return Boolean.valueOf(c == 0 || c == 1);
        }
    }

    /** Reads a header or property, with every integral type as Long and Float as Double. */
    private static Object lookup(Message m, String name) throws JMSException
    {
        switch (name)
        {
        case "JMSDeliveryMode":
            // Delivery mode compares as the string PERSISTENT or NON_PERSISTENT, never as a
            // number.
            return m.getJMSDeliveryMode() == DeliveryMode.PERSISTENT ? "PERSISTENT" : "NON_PERSISTENT";
        case "JMSPriority":
            return Long.valueOf(m.getJMSPriority());
        case "JMSMessageID":
            return m.getJMSMessageID();
        case "JMSTimestamp":
            return Long.valueOf(m.getJMSTimestamp());
        case "JMSCorrelationID":
            return m.getJMSCorrelationID();
        case "JMSType":
            return m.getJMSType();
        }
        // Any other name is read as a property. A missing one is null, so comparisons on it are
        // unknown.
        Object v = m.getObjectProperty(name);
        // Widened so that a Float property can equal a Double literal: 1.5F equals 1.5.
        if (v instanceof Float)
            return Double.valueOf(((Float)v).doubleValue());
        // Byte, Short, Integer and Long all become Long, so exact comparisons see one type.
        // Strings and Booleans pass through unchanged.
        return v instanceof Number && !(v instanceof Double) ? Long.valueOf(((Number)v).longValue()) : v;
    }
}
