package com.zenvotro.util.misc;

/**
 * Static logger: a message prints when its level is at most the level set; warnings and errors
 * always print.
 */
public class LogManager
{
    /**
     * Starts at 0, so only level-0 messages print until setLevel raises it.
     */
    private static int s_level = 0;

    public static void setLevel(int level) {
        s_level = level;
    }

    /** Logs at level 0, which always prints. */
    public static void log(String category, String msg) {
        log(0, category, msg);
    }

    public static void log(int level, String category, String msg) {
        // Higher levels are more detailed: with the level set to 2, levels 0 to 2 print and level
        // 3 does not.
        if (level <= s_level)
            System.out.println("[" + category + "] " + msg);
    }

    public static void warn(String category, String msg) {
        System.err.println("WARNING [" + category + "] " + msg);
    }

    public static void err(String category, String msg) {
        System.err.println("ERROR [" + category + "] " + msg);
    }

    public static void err(String category, String msg, Throwable t) {
        err(category, msg);
        t.printStackTrace();
    }
}
