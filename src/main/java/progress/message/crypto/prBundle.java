/*
 * Holds the crypto package's message texts. getContents returns a static table that pairs each
 * key, such as STR034, with its TranslatableString, and prAccessor loads this class by name as its
 * bundle.
 */
package progress.message.crypto;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources {

    double version = 1;
    Locale locale;
    /**
     * Texts of the crypto package. STR034 is a MessageFormat pattern, {0} being the cipher mode
     * that MessageProtection.init was given.
     */
    static final Object[][] contents = {
        {"STR034", new TranslatableString("Invalid cipher mode: {0}", "MessageProtection", 4.800000e+001F, "", true)},
        {"STR035", new TranslatableString("The buffer is too short for the secret key", "MessageProtection", 8.400000e+001F, "", true)},
        {"STR036", new TranslatableString("Invalid session key strength; it must be 0, 40 or 56", "MessageProtection", 1.040000e+002F, "", true)},
        {"STR037", new TranslatableString("The native crypto library is not available", "NativeCrypto", 8.600000e+001F, "", true)}
    };

    /**
     * Returns the one static array itself, so every instance shares it, and a change made by a
     * caller would be seen by all of them.
     */
    public Object[][] getContents() {
        return contents;
    }
}
