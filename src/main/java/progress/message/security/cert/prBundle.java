/*
 * Supplies the table of keys and TranslatableString entries for certificate messages, which
 * prAccessor loads by this class's name.
 */
package progress.message.security.cert;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources {
  double version = 1.0;
  Locale locale;

  static final Object[][] contents = {
    
    {"STR141", new TranslatableString("Unable to construct an X500Name object: ", "X500Name", 78.0, "", true)},
    {"STR142", new TranslatableString("Invalid Relative Distinguished Name element identifier provided.", "X500Name", 78.0, "", true)},
    {"STR143", new TranslatableString("X509Certificate.{0}() method is not implemeted", "X509Certificate", 78.0, "", true)}
  
  };

  /**
   * Returns the shared static array itself, so a change made by a caller affects every lookup.
   */
  public Object[][] getContents () {
    return contents;
  }

}
