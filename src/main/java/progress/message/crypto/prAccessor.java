/*
 * Translates the crypto package's message keys. getString loads prBundle on first use into the
 * shared static resources and then asks it for each key's text. If the bundle can be found neither
 * by ResourceBundle.getBundle nor by instantiating the class by name, or if one key's lookup
 * throws, the key itself is returned.
 */
package progress.message.crypto;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor {

    static ProgressResources resources = null;
    static boolean resourceLookupFailed = false;

    public static ProgressResources getResource(String resourceBundleName) {

        Object rs = null;

        try {
            rs = ResourceBundle.getBundle(resourceBundleName);
        } catch (Throwable bex) {
            try {
                Class rsClass = Class.forName(resourceBundleName);
                rs = rsClass.newInstance();
            } catch (Exception ex) {
                // This flag is never reset, so once it is set every later getString returns its
                // key without trying the lookup again.
                resourceLookupFailed = true;
            }
        }

        return (ProgressResources) rs;
    }

    public static final String getString(String key) {
        String result = null;

        if (resourceLookupFailed == true) {
            return key;
        }
        if (resources == null) {
            String bundleName = "progress.message.crypto.prBundle";

            resources = getResource(bundleName);

            if (resourceLookupFailed == true) {
                return key;
            }
        }

        try {
            result = resources.getTranString(key);
        } catch (Exception e) {
            result = key;
        }

        return result;
    }
}
