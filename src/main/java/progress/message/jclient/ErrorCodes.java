/*
 * Defines negative integer codes that are carried as the string error code of a JMSException, and
 * a helper that checks whether an exception carries a given code.
 */
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Numeric error codes carried by a JMSException's error code.
 * 
 */
public final class ErrorCodes {

    public static final int ERROR = -1;

    public static final int ERR_PRIVACY_FAILED = -2;

    public static final int ERR_INTEGRITY_FAILED = -3;

    public static final int ERR_NONREPUDIATION_FAILED = -4;

    public static final int ERR_CONNECTION_DROPPED = -5;

    public static final int ERR_PUBLISH_NOT_AUTHORIZED = -6;

    public static final int ERR_SUBSCRIBE_NOT_AUTHORIZED = -7;

    public static final int ERR_GUARANTEE_NOT_AUTHORIZED = -8;

    public static final int ERR_WRONG_SUBJECT_ADDR = -9;

    public static final int ERR_GENERAL_SECURITY_ERR = -10;

    public static final int ERR_TXN_NOT_FOUND = -11;

    public static final int ERR_TXN_ACCESS_VIOLATION = -12;

    public static final int ERR_TXN_SEQUENCE_ERR = -13;

    public static final int ERR_REQUEST_NOSUB_FOR_SUBJECT = -14;

    public static final int ERR_MESSAGELISTENER_RUNTIME_EXCEPTION = -15;

    public static final int ERR_FLOW_CONTROL_EXCEPTION = -16;

    public static final int ERR_TOO_LARGE_FOR_QUEUE = -17;

    /**
     * Parses the exception's error code as a decimal int and compares it with the constant; for
     * example, a code of "-5" matches ERR_CONNECTION_DROPPED and returns true.
     */
    public static final boolean testException(JMSException e, int errorConst) {
        String code = e.getErrorCode();
        if (code != null) {
            try {
                return Integer.parseInt(code) == errorConst;
            } catch (NumberFormatException ex) {
                // the error code is not numeric
            }
        }
        // Reached when the code is null or not a number, such as "abc", so a non-numeric code
        // never matches and never throws.
        return false;
    }
}
