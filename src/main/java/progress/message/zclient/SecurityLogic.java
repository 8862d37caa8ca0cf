/*
 * Translates between the 0–2 public attribute code carried with a level and the private byte of
 * session attribute bits, and rewrites those bits for a routing role. AttribsFromPublic and
 * AttribsFromQuery turn a code into bits, getPubAttr turns bits back into a code, and
 * AttribsFromPrivate maps a bit set to the one used for another role. The is* predicates each test
 * one flag through anyBitsSet, and the debug printers name flags on standard output.
 * AttribsFromPrivate throws the checked ESecurityInvalidLogistics for any role or bit set it does
 * not map; the other converters throw it only for a bad level and throw EAssertFailure for a bad
 * code or bit set.
 */
package progress.message.zclient;

import java.io.PrintStream;

import progress.message.resources.prMessageFormat;
import progress.message.util.EAssertFailure;

public class SecurityLogic
{
    /**
     * Role codes passed as the level argument of AttribsFromPrivate; only ROUTER_TOPIC and
     * RESPONSE have mappings there, and INITIATOR and ROUTER_QUEUE throw.
     */
    public static final byte INITIATOR     = 1;
    public static final byte ROUTER_TOPIC  = 2;
    public static final byte RESPONSE      = 3;
    public static final byte ROUTER_QUEUE  = 4;
    /* level */
    public static final int NONE           = 0;
    /**
     * INTEGRITY and PRIVACY share the values 1 and 2 with INITIATOR and ROUTER_TOPIC, so a switch
     * on a level byte cannot tell them apart.
     */
    public static final int INTEGRITY      = 1;
    public static final int PRIVACY        = 2;
    /* session attribute bits */
    public static final byte SA_NONE               = 0;
    /**
     * Each flag is one bit and flags combine with OR; apart from the query set, the converters
     * accept a MAC flag alone or with the encrypt flag of the same key kind, for example 0x10 |
     * 0x2 = 0x12.
     */
    public static final byte SA_QUERY                    = 0x1;
    public static final byte SA_ENCRYPT_MESSAGE_SESSION_KEY = 0x2;
    public static final byte SA_ENCRYPT_MESSAGE_MESSAGE_KEY = 0x4;
    public static final byte SA_MAC_HEADER_MESSAGE_KEY      = 0x8;
    public static final byte SA_MAC_MESSAGE_SESSION_KEY     = 0x10;
    public static final byte SA_MAC_MESSAGE_MESSAGE_KEY     = 0x20;

    //----------------------------------------------------------
    public static byte AttribsFromPrivate(byte level, byte sa) throws
        ESecurityInvalidLogistics
    {
        // For ROUTER_TOPIC each accepted set moves to its message-key form and SA_NONE becomes a
        // header MAC; for RESPONSE it moves to its session-key form and a header MAC drops to
        // SA_NONE, as no session-key header flag exists. Example: RESPONSE with 0x24 returns 0x12,
        // and ROUTER_TOPIC with 0x12 returns 0x24. A set carrying the query bit matches no case
        // and throws.
        switch(level){
        case SecurityLogic.INITIATOR: throw new ESecurityInvalidLogistics();
        case SecurityLogic.ROUTER_TOPIC:
            switch(sa){
            case SecurityLogic.SA_NONE:
            case SecurityLogic.SA_MAC_HEADER_MESSAGE_KEY:
                return SecurityLogic.SA_MAC_HEADER_MESSAGE_KEY;
            case SecurityLogic.SA_MAC_MESSAGE_SESSION_KEY:
            case SecurityLogic.SA_MAC_MESSAGE_MESSAGE_KEY:
                return SecurityLogic.SA_MAC_MESSAGE_MESSAGE_KEY;
            case (SecurityLogic.SA_MAC_MESSAGE_SESSION_KEY | SecurityLogic.SA_ENCRYPT_MESSAGE_SESSION_KEY):
            case (SecurityLogic.SA_MAC_MESSAGE_MESSAGE_KEY | SecurityLogic.SA_ENCRYPT_MESSAGE_MESSAGE_KEY):
                return (byte)(SecurityLogic.SA_MAC_MESSAGE_MESSAGE_KEY | SecurityLogic.SA_ENCRYPT_MESSAGE_MESSAGE_KEY);
            default: throw new ESecurityInvalidLogistics();
            }
        case SecurityLogic.RESPONSE:
            switch(sa){
            case SecurityLogic.SA_NONE:
            case SecurityLogic.SA_MAC_HEADER_MESSAGE_KEY:
                return SecurityLogic.SA_NONE;
            case SecurityLogic.SA_MAC_MESSAGE_SESSION_KEY:
            case SecurityLogic.SA_MAC_MESSAGE_MESSAGE_KEY:
                return SecurityLogic.SA_MAC_MESSAGE_SESSION_KEY;
            case (SecurityLogic.SA_MAC_MESSAGE_SESSION_KEY | SecurityLogic.SA_ENCRYPT_MESSAGE_SESSION_KEY):
            case (SecurityLogic.SA_MAC_MESSAGE_MESSAGE_KEY | SecurityLogic.SA_ENCRYPT_MESSAGE_MESSAGE_KEY):
                return (byte)(SecurityLogic.SA_MAC_MESSAGE_SESSION_KEY | SecurityLogic.SA_ENCRYPT_MESSAGE_SESSION_KEY);
            default: throw new ESecurityInvalidLogistics();
            }
        case SecurityLogic.ROUTER_QUEUE: throw new ESecurityInvalidLogistics();
        default: throw new ESecurityInvalidLogistics();
        } // end level
    }

    /**
     * Codes 0, 1 and 2 mean no body protection, MAC, and MAC plus encryption. Level values 1 and 4
     * yield session-key flags, level 2 yields message-key flags (code 0 gives a header MAC), and
     * other levels throw. getPubAttr of the result returns the same code, e.g. level 2 with code 2
     * gives 0x24 and getPubAttr(0x24) is 2.
     */
    public static byte AttribsFromPublic(byte level, byte pubAttr)
        throws ESecurityInvalidLogistics
    {
        switch(level){
        case SecurityLogic.INTEGRITY:
        case SecurityLogic.ROUTER_QUEUE:
            switch(pubAttr){
            case 0: return SecurityLogic.SA_NONE;
            case 1: return SecurityLogic.SA_MAC_MESSAGE_SESSION_KEY;
            case 2: return (SecurityLogic.SA_MAC_MESSAGE_SESSION_KEY|
                        SecurityLogic.SA_ENCRYPT_MESSAGE_SESSION_KEY);
            // A code outside 0–2 throws the unchecked EAssertFailure with the code's decimal value
            // formatted into the message.
            default: throw new EAssertFailure( prMessageFormat.format( prAccessor.getString("STR125"), new Object[] {Byte.toString(pubAttr)}));
            }
        case SecurityLogic.PRIVACY:
        {
            switch(pubAttr){
            case 0: return SecurityLogic.SA_MAC_HEADER_MESSAGE_KEY;
            case 1: return SecurityLogic.SA_MAC_MESSAGE_MESSAGE_KEY;
            case 2: return (SecurityLogic.SA_MAC_MESSAGE_MESSAGE_KEY|
                        SecurityLogic.SA_ENCRYPT_MESSAGE_MESSAGE_KEY);
            default: throw new EAssertFailure( prMessageFormat.format( prAccessor.getString("STR126"), new Object[] {Byte.toString(pubAttr)}));
            }
        }
        case RESPONSE: throw new ESecurityInvalidLogistics();
        default:
            throw new ESecurityInvalidLogistics();
        }
    }

    /**
     * Same code-to-bits table as the level 2 branch of AttribsFromPublic without any level check;
     * the result never carries SA_QUERY, and a code outside 0–2 falls out of the switch to the
     * throw.
     */
    public static byte AttribsFromQuery(byte pubAttr)
    {
        switch(pubAttr){
        case 0:
            return SecurityLogic.SA_MAC_HEADER_MESSAGE_KEY;
        case 1:
            return SecurityLogic.SA_MAC_MESSAGE_MESSAGE_KEY;
        case 2:
            return (SecurityLogic.SA_MAC_MESSAGE_MESSAGE_KEY |
                    SecurityLogic.SA_ENCRYPT_MESSAGE_MESSAGE_KEY);
        }
        throw new EAssertFailure( prAccessor.getString("STR127"));
    }

    public static void debugPrint(PrintStream ps, byte level)
    { ps.print("flags[");
    if(level==0) ps.print("NONE ]");
    else if(level==1) ps.print("INTEGRITY ]");
    else if (level==2) ps.print("PRIVACY ]");
    }

    public static void debugPrintPrivate(byte priv)
    {
        // SA_NONE prints alone and returns early; otherwise each set flag is printed in a fixed
        // order, whatever order the bits were combined in.
        System.out.print("flags[");
        if(priv==SecurityLogic.SA_NONE){
            System.out.println("SA_NONE]");
            return;
        }
        if(isQuery(priv)){
            System.out.print("SA_QUERY ");
        }
        if(isMKeyMacHeader(priv)){
            System.out.print("SA_MAC_HEADER_MESSAGE_KEY");
        }
        if(isSKeyEncryption(priv)){
            System.out.print("SA_ENCRYPT_MESSAGE_SESSION_KEY ");
        }
        if(isMKeyEncryption(priv)){
            System.out.print("SA_ENCRYPT_MESSAGE_MESSAGE_KEY ");
        }
        if(isSKeyDigest(priv)){
            System.out.print("SA_MAC_MESSAGE_SESSION_KEY ");
        }
        if(isMKeyDigest(priv)){
            System.out.print("SA_MAC_MESSAGE_MESSAGE_KEY ");
        }
        System.out.println("]");
    }

    public static void debugPrintPublic(byte pub)
    {
        // debugPrint does not end the line, so the newline is added here.
        debugPrint(System.out,pub);
        System.out.println();
    }
    //----------------------------------------------------------
    public static byte getPubAttr(byte priv)
    {
        // The query bit is rejected before the switch, so the query set 0x13 gets its own message;
        // the switch then inverts AttribsFromPublic, folding both key kinds onto one code, e.g.
        // 0x12 and 0x24 both give 2.
        if(anyBitsSet(priv,SA_QUERY))
            throw new EAssertFailure(prAccessor.getString("STR123"));
        switch(priv){
        case SA_NONE:
        case SA_MAC_HEADER_MESSAGE_KEY: return 0;
        case SA_MAC_MESSAGE_SESSION_KEY:
        case SA_MAC_MESSAGE_MESSAGE_KEY: return 1;
        case (SA_MAC_MESSAGE_SESSION_KEY | SA_ENCRYPT_MESSAGE_SESSION_KEY):
        case (SA_MAC_MESSAGE_MESSAGE_KEY | SA_ENCRYPT_MESSAGE_MESSAGE_KEY): return 2;
        default:
            throw new EAssertFailure(prAccessor.getString("STR124"));
        }
    }
    //----------------------------------------------------------
    public static byte getQueryAttribs()
    {
        // 0x1 | 0x2 | 0x10 = 0x13: the query flag with session-key MAC and encryption.
        return(SecurityLogic.SA_QUERY |
               SecurityLogic.SA_ENCRYPT_MESSAGE_SESSION_KEY |
               SecurityLogic.SA_MAC_MESSAGE_SESSION_KEY);
    }
    //----------------------------------------------------------
    public static boolean isBaseSecurity(byte level)
    { return(level==NONE);
    }
    //----------------------------------------------------------
    private static boolean anyBitsSet(int target, int mask)
    { return((target&mask)>0); } // any bits set
    //----------------------------------------------------------
    public static boolean isMKeyDigest(byte attribs)
    { return(anyBitsSet(attribs,SA_MAC_MESSAGE_MESSAGE_KEY));
    }
    //----------------------------------------------------------
    public static boolean isMKeyEncryption(byte attribs)
    { return(anyBitsSet(attribs,SA_ENCRYPT_MESSAGE_MESSAGE_KEY)); }
    //----------------------------------------------------------
    public static boolean isMKeyMacHeader(byte attribs)
    { return(anyBitsSet(attribs,SA_MAC_HEADER_MESSAGE_KEY)); }
    //----------------------------------------------------------
    public static boolean isNoProtection(byte level)
    { return(level==SecurityLogic.NONE); }
    //----------------------------------------------------------
    public static boolean isQuery(byte attribs)
    { return(anyBitsSet(attribs,SA_QUERY)); }

    //----------------------------------------------------------
    public static boolean isSKeyDigest(byte attribs)
    { return(anyBitsSet(attribs,SA_MAC_MESSAGE_SESSION_KEY)); }
    //----------------------------------------------------------
    public static boolean isSKeyEncryption(byte attribs)
    { return(anyBitsSet(attribs,SA_ENCRYPT_MESSAGE_SESSION_KEY)); }
    //----------------------------------------------------------
    public static boolean verifyQuery(byte attribs)
    {
        // Exact equality, not a bit test: 0x13 passes, while 0x03 fails even though isQuery(0x03)
        // is true.
        return(attribs==SecurityLogic.getQueryAttribs());
    }
}
