/*
 * Supplies the three messages that the socket factory uses when it reports errors, each a
 * TranslatableString stored under a key that prAccessor looks up.
 */
package progress.message.net;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources {

    double version = 1;
    Locale locale;
    /**
     * Each row pairs a key with its entry; the numeric argument becomes that entry's maximum
     * length.
     */
    static final Object[][] contents = {
        {"STR006", new TranslatableString("Invalid socket type: ", "ProgressSocketFactory", 4.100000e+001F, "", true)},
        {"STR007", new TranslatableString("Invalid socketType: ", "ProgressSocketFactory", 3.900000e+001F, "", true)},
        {"STR008", new TranslatableString("Caught Throwable: ", "ProgressSocketFactory", 3.600000e+001F, "", true)}
    };

    public Object[][] getContents() {
        return contents;
    }
}
