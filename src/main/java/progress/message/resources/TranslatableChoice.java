package progress.message.resources;

import java.text.ChoiceFormat;

public class TranslatableChoice {

	String description;
	boolean translatable;
	ChoiceFormat choiceFormat;

	/**
	 * @param limits the choice limits
	 * @param formats the choice formats
	 * @param descrip the description
	 * @param translatableFlags whether the choice is translatable
	 */
	public TranslatableChoice (
		double[] limits,
		String[] formats,
		String descrip,
		boolean translatableFlags) {

            super();
            // descrip must be non-null because it is copied.
            description = new String(descrip);
            translatable = translatableFlags;
            // ChoiceFormat requires limits and formats of equal length.
            choiceFormat = new ChoiceFormat(limits, formats);
        }

	public ChoiceFormat getChoice() {
		return choiceFormat;
	}
	
	public String getDescription() {
		return description;
	}
	
	public boolean getTranslatable() {
		return translatable;
	}
	
	public void setChoiceFormat(double[] limits, String[] choice) {
		choiceFormat = new ChoiceFormat(limits, choice);
	}
	
	public void setDescription(String descrip) {
		// Unlike the constructor, this stores the argument as given, including null.
		description = descrip;
	}
	
	public void setTranslatable(boolean translatableFlags) {
		translatable = translatableFlags;
	}
}
