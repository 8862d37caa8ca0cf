/*
 * Looks up translated strings from a bundle that is loaded on first use, and returns the key
 * itself whenever loading or lookup fails.
 */
package progress.message.security.cert;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor {
  static ProgressResources bundle = null;
  /**
   * Once set, every later call returns its key without trying to load again.
   */
  static boolean keyError = false;

  public static ProgressResources getResource(String resourcePackageName) {
    Object objRes = null;
    try {
      objRes = ResourceBundle.getBundle(resourcePackageName);
    }
    catch (Throwable t) {
      try {
        // If ResourceBundle lookup fails, the code tries to instantiate the class by name.
        objRes = Class.forName(resourcePackageName).newInstance();
      }
      catch (Exception ex) {
        // no bundle available; callers fall back to the raw keys
        keyError = true;
      }
    }
    
    // Returns null when neither attempt succeeded.
    return (ProgressResources)objRes;
  }

  public static final String getString(String key) {
    if (keyError) return key;
    if (bundle == null) {
      bundle 
        = prAccessor.getResource("progress.message.security.cert.prBundle");
      if (keyError) return key;
    }
    try {
      return bundle.getTranString(key);
    } catch (Exception ex) {
      return key;
    }
  }
}
