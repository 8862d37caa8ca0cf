package progress.message.zclient;

/**
 * The subjects a connection has published or subscribed to, one Subject node per level, each
 * carrying the labels set for it.
 */
class SubjectTree
{
    private Subject root = new Subject();

    /**
     * Returns the node of a dotted subject name, creating the missing levels.
     */
    synchronized Subject getSubjectNode(String name)
    {
        Subject node = root;
        int start = 0;
        // <= so a trailing '.' yields a last empty level: "a.b." walks "a", "b", "". An empty name
        // yields one empty-named level.
        while (start <= name.length())
        {
            int end = name.indexOf('.', start);
            if (end == -1)
                end = name.length();
            String level = name.substring(start, end);
            Subject child = node.getChild(level);
            // Synchronized, so concurrent calls walk and extend the tree one at a time.
            node = child != null ? child : new Subject(level, node);
            start = end + 1;
        }
        return node;
    }
}
