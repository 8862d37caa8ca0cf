package progress.message.zclient;

/**
 * A subject space with an internal size of 500.
 */
final
class DefaultSubjectSpace
extends SubjectSpace
{
    /**
     * Create a subject space that has an internal size of 500
     */
    public DefaultSubjectSpace() 
    {
	// Fixed size; this class offers no constructor that takes another value.
	super(SessionConfig.MAX_CLIENT_SUBJECT_CACHE);
    } /* DefaultSubjectSpace() */

} /* DefaultSubjectSpace */
