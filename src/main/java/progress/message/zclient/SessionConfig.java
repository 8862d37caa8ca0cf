/*
 * Holds process-wide static settings shared by client and broker code: release and protocol
 * constants, reserved subject roots, localized message texts fetched from prAccessor as the class
 * loads, buffer and queue sizes, and a few mutable switches. Field initializers run in textual
 * order, then the static block reads system properties for the diagnostic level, debug name and
 * thread naming and finally calls sessionLoadConfig to set the wildcard characters, port and
 * flags. The static methods build and take apart dot-separated subject strings, pack a 64-bit
 * client id from two subject codes, and write log text to standard output.
 */
package progress.message.zclient;

import java.io.PrintStream;

import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;

/**
 * Configuration information shared between clients and brokers
 *
 */
public final class SessionConfig {
    /**
     * Stays false until sessionLoadConfig runs, which the static block calls before class
     * initialization finishes.
     */
    public static boolean       CONFIGURED; // has configuration been loaded?
    public static boolean       DEBUG; // -- debugging on/off
    public static boolean       FLOW_DEBUG;
    public static String        DEBUG_NAME;
    /**
     * Read by the static block to decide whether the debug-name property is parsed; assigning it
     * later does not re-run that block.
     */
    public static boolean	 
        IN_BROKER = false;       // running in a broker, not a client?
    public static int           PORT;
    public static int           BUFFER_SIZE;
    public static String        PKG = "progress.message.client";
    public static final byte    SESSION_VER = 22;
    public static final String  RELEASE_NAME = ProtocolVersion.versionString;
    public static final short   MAJOR_VERSION = 3;
    public static final byte    MINOR_VERSION = 0;
    public static final int     BUILD_NUMBER = 405;
    /**
     * Formatted once at class load from the STR142 pattern with the arguments "3", "0" and "405".
     */
    public static final String  RELEASE =
    prMessageFormat.format(prAccessor.getString("STR142"),
    						new Object[] {(Short.toString(MAJOR_VERSION)),
    						              Byte.toString(MINOR_VERSION),
    						              Integer.toString(BUILD_NUMBER)});
    public static final int   ABS_BROKER_DB_VERSION = 2000501;
    public static final int   REL_BROKER_DB_VERSION = 0;

    /**
     * Resolved through prAccessor when the class initializes, as are the message strings below, so
     * each keeps the value fetched then.
     */
    public static final String APP_NAME = prAccessor.getString("STR143");
    public static final String COPYRIGHT = prAccessor.getString("STR144");

    public static final String ISYS               = "$ISYS";
    public static final String SYS               = "$SYS";
    public static final String QSYS               = "$QSYS";
    public static final String USERS             = "USERS";
    public static final String USERS_PREFIX      = "$ISYS.USERS";
    public static final String ADMIN_PREFIX      = "$ISYS.admin";
    public static final String JMS_CONNECTION_APPID_SUFFIX  = "$CONNECTION$";
    public static final String JMS_SESSION_APPID_SUFFIX     = "$SESSION$";
    public static final String JMS_QUEUE_RECEIVER_APPID_SUFFIX  = "$QR$";
    public static final String JMS_QUEUE_BROWSER_APPID_SUFFIX  = "$QB$";
    public static final String JMS_DURABLE_APPID_PREFIX     = "$DURABLE$";
    public static final String REPLY_OP          = "reply";
    public static final int    REPLY_SCODE       = -1836570336;

    public static final String QOPCACHE_OP       = "QopCache";
    public static final int    QOPCACHE_SCODE    = -434361444;

    public static final String SWIZZLE_OP       = "Swizzle";
    public static final int    SWIZZLE_SCODE    = -54234532;

    public static final String RNI_DLL_FILE     = "ohmsbroker";
    public static final String JNI_DLL_FILE     = "ohbroker";
    public static final String NETWARE_NLM_FILE = "broker";

    public static final String RootSubject      = "$SonicMQ-Root-Subject";

    public static final String CONNECT_UNKNOWN_CODE =
    	prAccessor.getString("STR145");

    public static final String NOT_AVAILABLE =
    	prAccessor.getString("STR146");
			
    public static final String ARG_IS_NULL =
        prAccessor.getString("STR148");

    public static final String NO_REQUEST =
        prAccessor.getString("STR149");
    
    public static final String PARAM_IS_NULL =
        prAccessor.getString("STR150");
    public static final String CANT_CONNECT_UNITOFWORK =
        prAccessor.getString("STR151");
    public static final String CANT_DISCONNECT_UNITOFWORK =
        prAccessor.getString("STR152");
    public static final String BAD_HOST_FORMAT =
        prAccessor.getString("STR153");
    public static final String CONNECT_MAX_EXCEEDED =
        prAccessor.getString("STR154");
    public static final String CONNECT_LOW_LEVEL_ERR =
        prAccessor.getString("STR155");
    public static final String CONNECT_DROPPED =
        prAccessor.getString("STR156");
        public static final String CONNECT_REJECTED =
        prAccessor.getString("CONNECT_REJECTED");
    public static final String CONNECT_EXCEPTION =
        prAccessor.getString("STR157");
    public static final String UNKNOWN_CODE =
        prAccessor.getString("STR158");
    public static final String UNKNOWN_REQ_CODE =
        prAccessor.getString("STR159");
    public static final String ERRMSG_TXN_ACC_VIOL =
        prAccessor.getString("STR160");

    public static final String ERRMSG_TXN_SEQ_ERR =
        prAccessor.getString("STR161");
    public static final String REQ_TIMEOUT =
        prAccessor.getString("STR162");
    public static final String ADMIN_CLIENT_DEAD =
        prAccessor.getString("STR163");
    public static final String INVALID_BEG_TXN_REPLY =
        prAccessor.getString("STR164");
    public static final String SUB_REQ_ERROR =
        prAccessor.getString("STR165");
    public static final String MALFORMED_EXCEPTION =
        prAccessor.getString("STR166");
    public static final String IB_CONNECT_REFUSED =
        prAccessor.getString("STR167");
    public static final String MSG_TOO_LARGE =
        prAccessor.getString("MSG_TOO_LARGE");
    public static final String IP_ADDRESS_MAX_EXCEEDED = 
    	prAccessor.getString("IPAddressLimitExceeded");
    public static final String ERRMSG_QUEUE_NOT_FOUND =
    	prAccessor.getString("STR178");

    public static final String CLIENT_LANGUAGE   = "us";

    //-----------------------------------------------------------------------
    // admin config attribs

    public static final int    DISCONNECT_TIMEOUT = 30; // secs
    public static final int    HTTP_PING_TIMEOUT  = 30; // secs
    public static final int    HTTP_REQUEST_SIZE  = 4096;


    public static final short TXN_SUCCESS = 0;
    public static final short TXN_PARAM_ERR = 1;
    public static final short TXN_NOT_FOUND = 2;
    public static final short TXN_SEQ_ERR  = 3;
    public static final short TXN_ABORT = 4;
    public static final short TXN_REQDATA_ERR = 5;
    public static final short TXN_ACC_VIOL = 6;

    //-----------------------------------------------------------------------
    // in-doubt XA transaction recovery
    //
    public static final String IN_DOUBT_TXN_SUBJ = "$SYS.TRANSACTION.IN-DOUBT";
    public static final int    IN_DOUBT_TXT_SUBJ_QOP = 0;


    /**
     * Hold the char default of zero until sessionLoadConfig sets them to '.', '*' and '#'; they
     * are not final, so any code may reassign them.
     */
    public static char defaultDOT;
    public static char defaultSINGLELEVEL;
    public static char defaultMULTILEVEL;

    public static final int ERROR_EXIT_CODE = 1;
    public static final int OUTPUT_BUFFER_SIZE = 250000;

    public static final int MIN_BUFFER_SIZE_PER_USER_PRIORITY  = 5000;
    public static final int PRIORITY_OUTPUT_BUFFER_SIZE = 50000;
    public static final int INPUT_QUEUE_SIZE = 1000000;
    // input priority queue size is 1/10 of the input queue size
    public static final int PRIORITY_INPUT_QUEUE_SIZE = 100000;
    /**
     * Unlike the neighbouring sizes this is not final, so its value can change at run time.
     */
    public static int    FLOW_CONTROL_RESTART_THRESHOLD = 1000;

    public static final int MAX_CLIENT_SUBJECT_CACHE = 500;
    /**
     * Property SessionConfig.PROPERTY_DIAGNOSTIC_LEVEL
     */

    public static final String PROPERTY_DIAGNOSTIC_LEVEL =
                                           "messaging.diagnosticLevel";
    public static final String DEFAULT_DIAGNOSTIC_LEVEL  = "0";

    /**
     * Property SessionConfig.PROPERTY_DEBUG_THREAD_NAME
     */

    public static final String PROPERTY_DEBUG_THREAD_NAME =
                               "messaging.debugThreadName";
    public static boolean LOG_CONNECTION_DIAGNOSTICS;

    /**
     * Offer ability to specify something other than JSafe
     */

    public static String SSL_PROVIDER_CLASS =
                                  "progress.message.net.ssl.jsafe.jsafeSSLImpl";

    public static String REQUEST_TMP_APPID = "$RQSTTMPAPPID$";
    public static String TMP_APPID_PREFIX = "$TMPAPPID$";
    //-----------------------------------------------------------------------
    // message and subject stuff
    public static final int DIRECTED_SUBJ_NUM_LEVELS = 7;
    public static final int DIRECTED_ADDR_LENGTH = 30;
    public static final int DIRECTED_SUBJ_UID_LEVEL = 3;
    /**
     * Indexes into the dot-separated parts built by getDirectedSubject, counting "$ISYS" as 0 and
     * "USERS" as 1: appId at 4, collective at 5, broker at 6, seven levels in all.
     */
    public static final int DIRECTED_SUBJ_APPID_LEVEL = 4;
    public static final int DIRECTED_SUBJ_COLLECTIVE_LEVEL = 5;
    public static final int DIRECTED_SUBJ_BROKER_LEVEL = 6;
    public static final int DIRECTED_SUBJ_OP_LEVEL = 2;

    //-----------------------------------------------------------------------
    // private const's
    private static int keyBits = 56;

    //-----------------------------------------.------------------------------
    // logging
    static {
        // check system property for diagnostic level
        int level = 0;
        // An unset property parses the default "0"; a non-numeric value is logged and level keeps
        // its initial 0, and a SecurityException parses the same default, so each failure path
        // ends at 0.
        try {
            level = Integer.parseInt(
                                System.getProperty(PROPERTY_DIAGNOSTIC_LEVEL,
                                                   DEFAULT_DIAGNOSTIC_LEVEL));
        } catch (NumberFormatException e) {
            logln("Invalid diagnostic level; using default");
        } catch (SecurityException e) {
            level = Integer.parseInt(DEFAULT_DIAGNOSTIC_LEVEL);
        }
        DebugState.setDiagnosticLevel(level);
        // Bit 0 of the level switches connection diagnostics on: 1 or 3 gives true, 2 gives false,
        // and a negative level such as -1 also has bit 0 set.
        LOG_CONNECTION_DIAGNOSTICS = (level & 1) > 0;
        if (! IN_BROKER) {
            try {
                // The explicit null default leaves DEBUG_NAME null when the property is unset, and
                // that null is still handed to DebugState.parse.
                DEBUG_NAME = System.getProperty("SonicMQ.DEBUG_NAME", null);
                DebugState.parse(DEBUG_NAME);
            } catch (SecurityException e) {
                logln("Invalid property; permission denied");
            }
        }

        // turn on client thread naming for dumps
        boolean clientThreadName = false;
        try {
            // Boolean.getBoolean is true only when the property exists and equals "true" ignoring
            // case; a SecurityException leaves the false default.
            clientThreadName =
                   Boolean.getBoolean(PROPERTY_DEBUG_THREAD_NAME);
        } catch (SecurityException e) {
        }
        DebugState.setDebugThreadName(clientThreadName);

        // the defaults, among them the port 2506, exist only once this has run
        sessionLoadConfig();
    } // static init


    /**
     * With sub "s" and app "a" this yields "$ISYS.admin.s.a", the shape getUidFromAdminSubject
     * takes apart.
     */
    public static final String getAdminPrefix(String sub,String app)
    {
        return(new StringBuffer(ADMIN_PREFIX)
                   .append(".")
                   .append(sub)
                   .append(".")
                   .append(app).toString());
    }


    public static final String getClientPrefix()
    {
        // Returned with its trailing dot so callers can append the next level directly.
        return "$SYS.client.";
    }

    public static final String getDirectedSubject(String uid, 
                                                  String appId, 
                                                  String collective, 
                                                  String broker, 
                                                  String op)
    {
        // With uid "u", op "reply", appId "a", collective "c" and broker "b", this gives
        // "$ISYS.USERS.reply.u.a.c.b": op at DIRECTED_SUBJ_OP_LEVEL, uid at DIRECTED_SUBJ_UID_LEVEL.
        // That is seven dot-separated levels when no argument contains a dot. A null argument is
        // appended as "null".
        return(new StringBuffer(USERS_PREFIX)
                   .append(".")
                   .append(op)
                   .append(".")
                   .append(uid)
                   .append(".")
                   .append(appId)
                   .append(".")
                   .append(collective)
                   .append(".")
                   .append(broker).toString());
    }


    /**
     * Same leading part as getDirectedSubject: "$ISYS.USERS." followed by op.
     */
    public static final String getDirectedSubjectPrefix(String op)
    { return(new StringBuffer(USERS_PREFIX).append(".").append(op).toString()); }

    /**
     * Returns 56 unless setKeyBits has stored 40 or 0.
     */
    public static int getKeyBits()
    { return(SessionConfig.keyBits); }

    
    /** 
     * Returns the stream used for logging.
     */
    public static PrintStream getLog() {
    	// System.out is read on each call, so log and logln follow any replacement made through
    	// System.setOut.
    	return System.out;
    }

    
    public static final String getUidFromAdminSubject(String adminSub)
    {
        // Skips the prefix and the dot after it without checking that they are there, then returns
        // the text up to the next dot: "$ISYS.admin.s.a" gives "s". If no dot follows, indexOf
        // returns -1 and substring throws StringIndexOutOfBoundsException; a string shorter than
        // the prefix also throws.
        String temp = adminSub.substring(ADMIN_PREFIX.length()+1);
        return(temp.substring(0,temp.indexOf(".")));
    }

    public static final
    String getUserAdminPrefix(String sub,String app)
    {
        // Same shape as getAdminPrefix but rooted at "$SYS.admin" rather than ADMIN_PREFIX, e.g.
        // "$SYS.admin.s.a".
        return(new StringBuffer("$SYS.admin")
                   .append(".")
                   .append(sub)
                   .append(".")
                   .append(app).toString());
    }

    public static void log(String s) {
        // print writes no line end, so the explicit flush makes a partial line appear at once.
        getLog().print(s);
        getLog().flush();
    }

    public static void logln(String s) {
        getLog().println(s);
    }

    public static void sessionLoadConfig() {
        // Resets wildcard characters, port and DEBUG to fixed values on every call and marks the
        // configuration loaded. No properties are read.
        defaultDOT = '.';
        defaultSINGLELEVEL = '*';
        defaultMULTILEVEL = '#';
        PORT = 2506;
        DEBUG = false;
        CONFIGURED = true;
    }

    /**
     * Only 56, 40 and 0 are accepted; any other value throws EAssertFailure and leaves keyBits
     * unchanged.
     */
    public static void setKeyBits(int bits){
        if((bits==56)||(bits==40)||(bits==0))
            keyBits = bits;
        else{
            throw new EAssertFailure(prAccessor.getString("STR169"));
        }
    }

    public static final long stringToClientId(String userId,String cName)
    {
        // The collective name's code fills the high 32 bits and the user id's code the low 32; lo
        // is masked so a negative code does not sign-extend over the high half. Example: codes 1
        // and -1 give 0x00000001FFFFFFFF, where without the mask the result would be -1. A null
        // argument fails on length().
        int scodeHi = SubjectUtil.computeSCode(cName,0,cName.length());
        int scodeLo = SubjectUtil.computeSCode(userId,0,userId.length());
        long hi = scodeHi;
        hi <<=32;
        long lo = scodeLo;
        return hi | (lo&0xFFFFFFFFL);
    }

}
