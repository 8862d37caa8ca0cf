/*
 * Looks up localized strings by key from the tunnel client's bundle, which is loaded once into a
 * static field on first use. If the bundle can neither be found through ResourceBundle nor
 * instantiated by class name, a flag is set and every later lookup returns the key itself, as does
 * any lookup that throws.
 */
package progress.message.util.tunnel.client;

import java.util.ResourceBundle;

/**
 * This is the class that provides access to the HttpClientSocket compiled
 * resource bundle 
 */
public class prAccessor
{

  static progress.message.resources.ProgressResources resourceBundle = null;
  static boolean resourcesUnavailable = false;

  public static progress.message.resources.ProgressResources getResource(String name)
  {
    Object obj = null;
    try {
      obj = ResourceBundle.getBundle(name);
    } catch (Throwable ex) {
      try {
        obj = Class.forName(name).newInstance();
      } catch (Exception e) {
         resourcesUnavailable = true;
      }
    }

    return (progress.message.resources.ProgressResources)obj;
  }

  public static final String getString(String key) {
    if (resourcesUnavailable)
      return key;

    if (resourceBundle == null) {
      resourceBundle = 
        prAccessor.getResource("progress.message.util.tunnel.client.prBundle");
      if (resourcesUnavailable)
        return key;
    }
    
    try {
      return resourceBundle.getTranString(key);
    } catch (Exception e) {
      // return the key as a default
      return key;
    }
  }
  
}
