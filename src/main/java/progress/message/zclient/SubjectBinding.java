package progress.message.zclient;

/**
 * Class to hold a mapping between a subject and a handler binding
 */
final class SubjectBinding
{
    /**
     * The subj that added this binding
     */
    private String subject;
    private HandlerBinding matchObject;

    /**
     * Create a new binding between a subject and a handler binding
     */
    SubjectBinding(String subj, HandlerBinding object) {
	subject = subj;
	matchObject = object;
    }

    /**
     * Two mappings are equal if they have the same subject and
     * an equal handler binding
     */
    public boolean equals(Object obj) {
	// The argument's subject and matchObject must be non-null; a null on that side throws
	// NullPointerException.
	if (!(obj instanceof SubjectBinding))
	    return false;
	else {
	    SubjectBinding map = (SubjectBinding)obj;
	    return map.subject.equals(subject)
		  && map.matchObject.equals(matchObject);
	}
    }

    /**
     * Accessor for matchObject
     */
    HandlerBinding getMatchObject() {
	return matchObject;
    }

    /**
     * Accessor for subject
     */
    String getSubject() {
	return subject;
    }

} /* SubjectBinding */
