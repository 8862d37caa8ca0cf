/*
 * Holds one fixed message string with a description, maximum length, error number and translatable
 * flag; ProgressResources returns the string from both getTranString and getTranObject.
 */
package progress.message.resources;

public class TranslatableString
{

  String string;
  String description;
  double maxLength;
  String errNumber;
  boolean translatable;

  /**
   * @param s java.lang.String
   */
  public TranslatableString (String s,
			     String descrip,
			     double max,
			     String num,
			     boolean t) {
    super();

    // Because of new String, a null s, descrip or num throws NullPointerException; the setters
    // store whatever they receive, null included.
    string = new String(s);
    description = new String(descrip);
    maxLength = max;
    errNumber = new String(num);
    translatable = t;

  }

  public String getDescription()
  {
    return description;
  }

  public String getErrNumber()
  {
    return errNumber;
  }

  public double getMaxLength()
  {
    return maxLength;
  }

  public String getString()
  {
    return string;
  }

  public boolean getTranslatable()
  {
    return translatable;
  }

  public void setDescription(String d)
  {
    description = d;
  }

  public void setErrNumber(String c)
  {
    errNumber = c;
  }

  public void setMaxLength(double d)
  {
    maxLength = d;
  }

  public void setString(String s)
  {
    string = s;
  }

  public void setTranslatable(boolean c)
  {
    translatable = c;
  }
}
