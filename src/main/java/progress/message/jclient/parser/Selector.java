/*
 * Turns selector text into a MessageSelector tree by recursive descent. MessageSelector() reads
 * the whole Reader into text, and next() cuts one token at a time starting at pos. The methods or,
 * and, not, predicate, sum, term, unary and primary each handle one precedence level, from loosest
 * to tightest, and each calls the next tighter one. The current token, its start and its value are
 * state shared by accept, expect and operator, which consume it. BETWEEN, IN and NOT are rewritten
 * into AND, OR, comparison and NOT nodes, and LIKE patterns become regular expressions.
 */
package progress.message.jclient.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for JMS message selectors (the SQL-92 subset of the JMS specification). An empty or
 * blank selector selects every message.
 */
public class Selector
{
    /**
     * Each keyword is padded with spaces so that a lookup of " X " matches whole words only.
     */
    private static final String KEYWORDS = " NULL TRUE FALSE NOT AND OR BETWEEN LIKE IN IS ESCAPE ";
    /**
     * These are the kinds of tokens that carry a value; their angle brackets keep them apart from
     * every keyword and operator.
     */
    private static final String END = "<EOF>", IDENTIFIER = "<identifier>", NUMBER = "<number>",
        STRING = "<string>";
    // identifier | number | string ('' is a quote) | operator
    private static final Pattern TOKEN = Pattern.compile(
        "(\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*)"
        + "|((?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)"
        + "|'([^']*+(?:''[^']*+)*+)'|<>|<=|>=|[-+*/=<>(),]");

    private final Reader in;
    private String text;
    /**
     * Index just past the current token, where next() resumes.
     */
    private int pos;
    // the current token: its kind (an upper-case keyword, an operator or one of the <...> kinds),
    // its start and its value (identifier name or literal)
    private String token;
    /**
     * start + 1 is the 1-based column used in error messages.
     */
    private int start;
    /**
     * Operators and the end token leave value unchanged, so it holds the current token's value
     * only right after an identifier, number or string was read.
     */
    private Object value;

    public Selector(Reader in)
    {
        this.in = in;
    }

    /**
     * Parses the whole selector.
     *
     * @return the parsed selector
     * @throws ParseException the selector breaks the grammar
     */
    public MessageSelector MessageSelector() throws ParseException
    {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[256];
        try
        {
            for (int n; (n = in.read(buf)) != -1; )
                sb.append(buf, 0, n);
        }
        catch (IOException e)
        {
            throw new ParseException(e.toString());
        }
        text = sb.toString();
        next();
        // If the first token is already END, the text was empty or blank, and it parses as the
        // literal TRUE.
        MessageSelector s = token.equals(END) ? literal(Boolean.TRUE) : or();
        // Tokens left after a complete expression, as in "a = 1 b", fail here with "Was expecting:
        // <EOF>".
        expect(END);
        return s;
    }

    private MessageSelector or() throws ParseException
    {
        MessageSelector e = and();
        // The loop builds left-associative trees: a OR b OR c becomes OR(OR(a, b), c).
        while (accept("OR"))
            e = node(MessageSelector.OR, e, and());
        return e;
    }

    private MessageSelector and() throws ParseException
    {
        MessageSelector e = not();
        while (accept("AND"))
            e = node(MessageSelector.AND, e, not());
        return e;
    }

    private MessageSelector not() throws ParseException
    {
        // The recursion lets NOT repeat: NOT NOT x nests two NOT nodes.
        return accept("NOT") ? node(MessageSelector.NOT, not(), null) : predicate();
    }

    private MessageSelector predicate() throws ParseException
    {
        MessageSelector e = sum();
        // This is the column of the token after the left operand, such as IS, IN, LIKE or a
        // leading NOT, and identifier() reports it.
        int column = start + 1;
        // The index 0 to 5 maps onto EQ to GE because those constants run in the same order; ">="
        // gives 5, and EQ + 5 is GE (13).
        int op = Arrays.asList("=", "<>", "<", "<=", ">", ">=").indexOf(token);
        if (op >= 0)
        {
            next();
            // Comparisons do not chain: in a = b = c the second "=" is left over and fails at
            // expect(END).
            return node(MessageSelector.EQ + op, e, sum());
        }
        if (accept("IS"))
        {
            // IS needs an identifier on its left, so 1 IS NULL is rejected.
            identifier(e, "IS", column);
            boolean not = accept("NOT");
            expect("NULL");
            return negate(not, node(MessageSelector.IS_NULL, e, null));
        }
        // A NOT at this point can only precede BETWEEN, IN or LIKE; any other token after it is an
        // error.
        boolean not = accept("NOT");
        if (accept("BETWEEN"))
        {
            MessageSelector low = sum();
            expect("AND");
            // x BETWEEN a AND b becomes x >= a AND x <= b, with the subtree for x shared by both
            // comparisons.
            return negate(not, node(MessageSelector.AND, node(MessageSelector.GE, e, low),
                node(MessageSelector.LE, e, sum())));
        }
        if (accept("IN"))
        {
            identifier(e, "IN", column);
            expect("(");
            MessageSelector in = null;
            // The do loop needs at least one string literal. x IN ('a', 'b') becomes (x = 'a') OR
            // (x = 'b').
            do
            {
                MessageSelector eq = node(MessageSelector.EQ, e, literal(string()));
                in = in == null ? eq : node(MessageSelector.OR, in, eq);
            }
            while (accept(","));
            expect(")");
            return negate(not, in);
        }
        if (accept("LIKE"))
        {
            identifier(e, "LIKE", column);
            String pattern = string();
            String escape = accept("ESCAPE") ? string() : null;
            if (escape != null && escape.length() != 1)
                throw new ParseException("ESCAPE '" + escape + "' is not a single character");
            StringBuilder re = new StringBuilder();
            // "_" becomes ".", "%" becomes ".*", and every other character is quoted so that regex
            // metacharacters match literally. For example, '10!%' with ESCAPE '!' becomes
            // \Q1\E\Q0\E\Q%\E, which matches only "10%".
            for (int i = 0; i < pattern.length(); i++)
            {
                char c = pattern.charAt(i);
                if (escape != null && c == escape.charAt(0))
                {
                    if (++i == pattern.length())
                        throw new ParseException("LIKE pattern '" + pattern + "' ends with its escape character");
                    re.append(Pattern.quote(pattern.substring(i, i + 1)));
                }
                else
                    re.append(c == '_' ? "." : c == '%' ? ".*" : Pattern.quote(String.valueOf(c)));
            }
            // DOTALL lets "_" and "%" match line terminators too.
            return negate(not, new MessageSelector(MessageSelector.LIKE,
                Pattern.compile(re.toString(), Pattern.DOTALL), e, null));
        }
        // This rejects a dangling NOT, as in a NOT = 1.
        if (not)
            throw error("BETWEEN, IN or LIKE");
        return e;
    }

    private MessageSelector sum() throws ParseException
    {
        MessageSelector e = term();
        for (int op; (op = operator("+", "-")) >= 0; )
            e = node(MessageSelector.ADD + op, e, term());
        return e;
    }

    private MessageSelector term() throws ParseException
    {
        MessageSelector e = unary();
        for (int op; (op = operator("*", "/")) >= 0; )
            e = node(MessageSelector.MUL + op, e, unary());
        return e;
    }

    private MessageSelector unary() throws ParseException
    {
        int op = operator("+", "-");
        if (op < 0)
            return primary();
        MessageSelector e = unary();
        // A leading "+" is dropped and "-" wraps a NEGATE node. Numbers are lexed without a sign,
        // so -5 is NEGATE of the literal 5, and - -5 nests two NEGATE nodes.
        return op == 0 ? e : node(MessageSelector.NEGATE, e, null);
    }

    private MessageSelector primary() throws ParseException
    {
        // value is saved first because accept calls next(), which overwrites it.
        Object v = value;
        if (accept("("))
        {
            MessageSelector e = or();
            expect(")");
            return e;
        }
        if (accept(IDENTIFIER))
            return new MessageSelector(MessageSelector.IDENTIFIER, v, null, null);
        if (accept(NUMBER) || accept(STRING))
            return literal(v);
        if (accept("TRUE") || accept("FALSE"))
            return literal(Boolean.valueOf(((String)v).equalsIgnoreCase("TRUE")));
        throw error("a literal, an identifier or (");
    }

    private String string() throws ParseException
    {
        Object v = value;
        expect(STRING);
        return (String)v;
    }

    private void identifier(MessageSelector e, String keyword, int column) throws ParseException
    {
        // Only an identifier node passes. A parenthesized identifier such as (a) passes too,
        // because primary returns the inner node itself.
        if (e.op != MessageSelector.IDENTIFIER)
            throw new ParseException(keyword + " at column " + column + " needs an identifier on its left");
    }

    private static MessageSelector node(int op, MessageSelector left, MessageSelector right)
    {
        return new MessageSelector(op, null, left, right);
    }

    private static MessageSelector negate(boolean not, MessageSelector e)
    {
        return not ? node(MessageSelector.NOT, e, null) : e;
    }

    private static MessageSelector literal(Object value)
    {
        return new MessageSelector(MessageSelector.LITERAL, value, null, null);
    }

    /** Skips the current token if it is one of the two operators and returns 0 or 1, else -1. */
    private int operator(String first, String second)
    {
        int op = token.equals(first) ? 0 : token.equals(second) ? 1 : -1;
        if (op >= 0)
            next();
        return op;
    }

    private boolean accept(String kind)
    {
        // The test compares kinds, so accept(IDENTIFIER) matches any identifier.
        if (!token.equals(kind))
            return false;
        next();
        return true;
    }

    private void expect(String kind) throws ParseException
    {
        if (!accept(kind))
            throw error(kind);
    }

    private ParseException error(String expected)
    {
        // The message quotes the current token's text, or <EOF> at the end of the text.
        return new ParseException("Encountered \"" + (token.equals(END) ? END : text.substring(start, pos))
            + "\" at column " + (start + 1) + ". Was expecting: " + expected);
    }

    private void next()
    {
        while (pos < text.length() && " \t\n\r\f".indexOf(text.charAt(pos)) >= 0)
            pos++;
        start = pos;
        if (pos == text.length())
        {
            token = END;
            return;
        }
        // lookingAt anchors the match at pos without needing the rest of the text to match.
        Matcher m = TOKEN.matcher(text).region(pos, text.length());
        if (!m.lookingAt())
            throw new TokenMgrError("Lexical error at column " + (pos + 1) + ": " + (text.charAt(pos) == '\''
                ? "unterminated string literal" : "illegal character '" + text.charAt(pos) + "'"));
        pos = m.end();
        token = m.group();
        if (m.group(1) != null)
        {
            value = token;
            // Locale.ENGLISH keeps the upper-casing the same under every default locale. value
            // keeps the original spelling for identifiers and TRUE or FALSE.
            token = token.toUpperCase(Locale.ENGLISH);
            if (KEYWORDS.indexOf(" " + token + " ") < 0)
                token = IDENTIFIER;
        }
        else if (m.group(2) != null)
        {
            try
            {
                // Digits alone give a Long ("42" gives 42), and anything with "." or an exponent
                // gives a Double. Only Long.valueOf can throw here, for digits beyond the long
                // range, because Double.valueOf returns Infinity instead.
                value = token.matches("\\d+") ? (Object)Long.valueOf(token) : Double.valueOf(token);
            }
            catch (NumberFormatException e)
            {
                throw new TokenMgrError("Lexical error at column " + (start + 1) + ": number " + token + " out of range");
            }
            token = NUMBER;
        }
        else if (m.group(3) != null)
        {
            // Group 3 is the text between the quotes, and each doubled quote becomes one: 'it''s'
            // gives it's.
            value = m.group(3).replace("''", "'");
            token = STRING;
        }
    }
}
