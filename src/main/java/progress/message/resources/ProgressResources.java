package progress.message.resources;

import java.util.ListResourceBundle;

public abstract class ProgressResources extends ListResourceBundle { 
 double version = 1; 
 
 public Object getTranObject(String key) {
  Object translatable = null;
  
  try {
   // Only CannotCreateResourceException is handled here; any other lookup failure propagates to
   // the caller.
   translatable = getObject(key);
  } catch (CannotCreateResourceException ccre) {
   System.out.println(ccre.getMessage());
   return null;
  }
  
  String objectClassName = translatable.getClass().getName();

  // Types are matched by exact class name, so subclasses are not recognised and fall through to
  // the TranslatableObject cast.
  if (objectClassName.equals("progress.message.resources.TranslatableString")) {
   return ((TranslatableString) translatable).getString();
  }

  if (objectClassName.equals("progress.message.resources.TranslatableFormat")) {     
   // The MessageFormat itself is returned, unformatted.
   return ((TranslatableFormat) translatable).getMessageFormat();
  }
   
  if (objectClassName.equals("progress.message.resources.TranslatableChoice")) {
   return ((TranslatableChoice) translatable).getChoice();
  }

  // If it was not a String, a Format or a Choice, it should be an object
  // However, it could be an object that does not contain a String
  // In that case, some kind of CannotCreateResourceException would be thrown.
  
  try {
   return ((TranslatableObject) translatable).getObject();
  } catch (CannotCreateResourceException ccre) {
   System.out.println(ccre.getMessage());
   
   return null;
   }   
  }
  
  
  /**
   * Like getTranObject, but always yields text. A format gives its pattern and an object gives its
   * label or toString.
   */
  public String getTranString(String key) {
        Object translatable = null;
        try {
            translatable = getObject(key);
        } catch (CannotCreateResourceException ccre) {
            System.out.println(ccre.getMessage());
            return null;
        }

        String objectClassName = translatable.getClass().getName();

        if (objectClassName.equals("progress.message.resources.TranslatableString")) {
            return ((TranslatableString) translatable).getString();
        }

        if (objectClassName.equals("progress.message.resources.TranslatableFormat")) {
            // Placeholders such as {0} remain in the returned pattern.
            return ((TranslatableFormat) translatable).getString();
        }


        // If it was not a String or a Format, it should be an object

        // However, it could be an object that does not contain a String

        // In that case, some kind of CannotCreateResourceException would be thrown.
        try {
            return ((TranslatableObject) translatable).getString();
        } catch (CannotCreateResourceException ccre) {
            System.out.println(ccre.getMessage());

            return null;
        }
    }
 
}
