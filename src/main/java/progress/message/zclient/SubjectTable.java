package progress.message.zclient;

import java.util.Hashtable;

import progress.message.client.EInvalidSubjectSyntax;

/**
 * Subject expressions and their values, in a trie of SubjectLevels under a nameless root. A "*"
 * level matches exactly one level of a subject, a "#" level one or more (so "a.#" does not match
 * "a"). A wildcard must be a whole level, and "#" may appear once, as the first or last level.
 */
public class SubjectTable
{
    /**
     * The level that holds each stored expression's values, keyed by the expression.
     */
    Hashtable m_expressions = new Hashtable();

    private SubjectLevel root = new SubjectLevel(0, "");

    /**
     * The level of the expression s (wildcards taken literally), or null if there is none.
     */
    public SubjectLevel getExact(int[] codes, String s)
    {
        // The -1 limit keeps trailing empty levels, so "a." has two levels, as computeMatchVector
        // counts them, and codes[i] lines up with names[i].
        String[] names = s.split("\\.", -1);
        SubjectLevel level = root;
        // Stops at the first missing level and returns null.
        for (int i = 0; i < names.length && level != null; i++)
            level = level.findExactChild(codes[i], names[i], matchType(names[i]));
        return level;
    }

    /**
     * Collects the values of every expression that matches the subject s with the codes given.
     */
    public void getVar(int[] codes, String s, SearchResults results)
    {
        root.matchChildren(codes, s, 0, results);
    }

    /**
     * @return true if the value was not yet stored under expr
     */
    public boolean put(String expr, ISubjectMatchObject value) throws EInvalidSubjectSyntax
    {
        // An expression already stored reuses its level; syntax is checked only the first time it
        // is put.
        SubjectLevel level = (SubjectLevel) m_expressions.get(expr);
        if (level == null)
        {
            String[] names = expr.split("\\.", -1);
            checkSyntax(names);
            // Codes come from the same string, so codes[i] belongs to names[i]. Wildcards get the
            // code of their text, but their type decides how they match.
            int[] codes = SubjectUtil.computeMatchVector(expr);
            level = root;
            for (int i = 0; i < names.length; i++)
            {
                short type = matchType(names[i]);
                // findExactChild leaves the insert position that addSubLevel uses
                SubjectLevel child = level.findExactChild(codes[i], names[i], type);
                if (child == null)
                {
                    child = new SubjectLevel(codes[i], names[i], type);
                    level.addSubLevel(child);
                }
                level = child;
            }
            // Registered only after the whole path exists.
            m_expressions.put(expr, level);
        }
        // A value already at this level, local or global, is not added again.
        if (holds(level, value))
            return false;
        level.addValue(value);
        return true;
    }

    /**
     * Levels left without values or children are dropped from the trie.
     *
     * @return true if the value was stored under expr
     */
    public boolean removeSubjectObject(String expr, ISubjectMatchObject value)
    {
        SubjectLevel level = (SubjectLevel) m_expressions.get(expr);
        if (level == null || !holds(level, value))
            return false;
        level.removeValue(value);
        // The expression is forgotten only when both value lists are empty. A level that still has
        // children stays in the trie, because longer expressions pass through it.
        if (level.getLocalValues().isEmpty() && level.getGlobalValues().isEmpty())
        {
            m_expressions.remove(expr);
            if (!level.hasChildren())
                level.remove(expr.substring(expr.lastIndexOf('.') + 1));
        }
        return true;
    }

    private static boolean holds(SubjectLevel level, ISubjectMatchObject value)
    {
        return level.getLocalValues().contains(value) || level.getGlobalValues().contains(value);
    }

    private static short matchType(String name)
    {
        // A wildcard only when the whole level is "*"; checkSyntax rejects "a*" and the like.
        if (name.equals("*"))
            return SubjectLevel.LIMITWILD;
        if (name.equals("#"))
            return SubjectLevel.WILD;
        return SubjectLevel.NORMAL;
    }

    private static void checkSyntax(String[] names) throws EInvalidSubjectSyntax
    {
        int multi = -1;
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].indexOf('*') != -1 && !names[i].equals("*"))
                throw new EInvalidSubjectSyntax(prAccessor.getString("STR170"));
            if (names[i].indexOf('#') != -1 && !names[i].equals("#"))
                throw new EInvalidSubjectSyntax(prAccessor.getString("STR171"));
            if (names[i].equals("#"))
            {
                if (multi != -1)
                    throw new EInvalidSubjectSyntax(prAccessor.getString("STR172"));
                multi = i;
            }
        }
        // "#" may sit at index 0 or at the last index: "#.a", "a.#" and "#" pass, "a.#.b" is
        // rejected.
        if (multi > 0 && multi < names.length - 1)
            throw new EInvalidSubjectSyntax(prAccessor.getString("STR173"));
    }
}
