/*
 * Supplies the tunnel client's message table as pairs of key and TranslatableString; getContents
 * returns the shared static array, and prAccessor.getString resolves keys such as STR001 against
 * it.
 */
package progress.message.util.tunnel.client;

import progress.message.resources.TranslatableString;

/**
 * This class is the compiled resource bundle for the HttpClientSocket class
 */

public class prBundle extends progress.message.resources.ProgressResources
{
  double bundleVersion = 1.0;
  java.util.Locale locale;

  static final Object[][] contents = {

      {"STR001", new TranslatableString("Invalid broker response.", "HttpClientSocket", 76.0,"", true)}
      ,{"STR002", new TranslatableString("Location already set!", "HttpClientSocket", 52.0,"", true)}
      ,{"STR003", new TranslatableString("Socket has been closed", "HttpClientSocket", 71.0,"", true)}
      ,{"STR004", new TranslatableString("Already connected!", "HttpClientSocket", 30.0,"", true)}

  };

  public Object [][] getContents()
  {
    return contents;
  }


}
