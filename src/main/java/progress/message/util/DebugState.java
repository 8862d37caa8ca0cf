package progress.message.util;

import java.util.StringTokenizer;

/**
 * Process-wide diagnostic settings. GLOBAL_DEBUG_ON is the build switch for all diagnostics;
 * when it is on, the objects named by parse() get the diagnostic level as their debug flags.
 */
public class DebugState
{
    /**
     * A constant false, so guarded diagnostics never run. Classes that read it must be rebuilt
     * after it changes.
     */
    public static final boolean GLOBAL_DEBUG_ON = false;

    private static int diagnosticLevel;
    private static boolean debugThreadName;
    private static String[] debugNames = new String[0];

    public static void setDiagnosticLevel(int level)
    {
	diagnosticLevel = level;
    }

    public static boolean getDebugThreadName()
    {
	return debugThreadName;
    }

    public static void setDebugThreadName(boolean on)
    {
	debugThreadName = on;
    }

    /**
     * Takes a comma- or space-separated list of object name prefixes to debug; null clears it.
     */
    public static void parse(String debugNameSpec)
    {
	// Commas and spaces both separate, and runs of them give no empty names.
	StringTokenizer st = new StringTokenizer(debugNameSpec == null ? "" : debugNameSpec, ", ");
	String[] names = new String[st.countTokens()];
	for (int i = 0; i < names.length; i++)
	    names[i] = st.nextToken();
	debugNames = names;
    }

    /**
     * Returns the diagnostic level for an object whose name starts with a parsed name, else 0.
     */
    public static int getDiagnosticFlags(String objectName)
    {
	for (int i = 0; i < debugNames.length; i++) {
	    // Prefix match: Conn matches Connection1. The level returned may itself be 0.
	    if (objectName.startsWith(debugNames[i]))
		return diagnosticLevel;
	}
	return 0;
    }
}
