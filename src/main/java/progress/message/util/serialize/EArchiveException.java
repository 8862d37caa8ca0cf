/*
 * Exception the archive throws for I/O failures and rejected classes, carrying the fixed error
 * code 165 and a message.
 */
package progress.message.util.serialize;

import progress.message.client.EGeneralException;

public class EArchiveException extends EGeneralException {
    private static final int ERROR_CODE = 165;

    EArchiveException() {
        super(ERROR_CODE, "");
    }

    EArchiveException(String message) {
        super(ERROR_CODE, message);
    }

}
