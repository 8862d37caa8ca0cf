/*
 * Holds a message pattern compiled into a MessageFormat, together with a description, sample
 * arguments, maximum length, error number and translatable flag. ProgressResources.getTranObject
 * returns the compiled format, and getTranString returns the pattern text.
 */
package progress.message.resources;

import java.text.MessageFormat;

public class TranslatableFormat {

    MessageFormat messageFormat;
    Object[] sampleArgs;
    String description;
    double maxLength;
    String errNumber;
    boolean translatable;

    /**
     * @param strformat java.lang.String
     * @param args java.lang.Object[]
     * @param description java.lang.String
     * @param maxLength double
     * @param errNumber java.lang.String
     * @param translatable boolean
     */
    public TranslatableFormat(String strformat,
            Object[] args, String description, double maxLength, String errNumber,
            boolean translatable) {

        super();

        // The pattern is compiled here, so a malformed pattern makes the constructor throw
        // IllegalArgumentException.
        messageFormat = new MessageFormat(strformat);
        sampleArgs = args;
        // new String throws NullPointerException on null, so description and errNumber are
        // required here, while the setters below accept null.
        this.description = new String(description);
        this.maxLength = maxLength;
        this.errNumber = new String(errNumber);
        this.translatable = translatable;

    }

    public String getDescription() {
        return description;
    }

    public String getErrNumber() {
        return errNumber;
    }

    public double getMaxLength() {
        return maxLength;
    }

    public MessageFormat getMessageFormat() {
        return messageFormat;
    }

    public Object[] getSampleArgs() {
        return sampleArgs;
    }

    /**
     * @return the pattern of the message format
     */
    public String getString() {
        // Rebuilds the text from the compiled format rather than returning the constructor's
        // argument, so quoting may differ from the pattern that was passed in.
        return messageFormat.toPattern();
    }

    public boolean getTranslatable() {
        return translatable;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public void setErrNumber(String num) {
        errNumber = num;

    }

    public void setMaxLength(double length) {
        maxLength = length;
    }

    /**
     * Recompiles the pattern, so a malformed pattern throws IllegalArgumentException here as it
     * does in the constructor.
     */
    public void setMessageFormat(String strformat) {
        messageFormat = new MessageFormat(strformat);
    }

    /**
     * The array is stored as given, not copied.
     */
    public void setSampleArgs(Object[] args) {
        sampleArgs = args;
    }

    public void setTranslatable(boolean flag) {
        translatable = flag;
    }
}
