package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.ENonrepudiationFailed;
import progress.message.client.EPrivacyCompromised;

/**
 * Message is the interface that all Messages must implement.  This interface
 * provides the methods for accessing the message's payload and
 * subject.
 */
public interface IMessage 
{
	/**
	 * Returns the size of the body.
	 *
	 * @return size of body
	 */
	public int length();


	 /**
	  * Get the Message body
	  *
	  * @return the Message body, or null if none is set
    
	  *	@exception EIntegrityCompromised Unable to compute digest to verify integrity
	  *	@exception EPrivacyCompromised Unable to decrypt message
	  *	@exception ENonrepudiationFailed Message was previously decrypted
	  *	@exception EGeneralException General error during message body retrieval  
	  */
	public byte[] getBody() throws EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException;
    
	/**
	 * Gets the subject for this Message.  This may be null.
	 *
	 * @return String object containing the subject
	 */
	public String getSubject();


	/**
	 * Was subject set for this message?
	 *
	 * @return <code>true<code> if the subject has been set
	 */
	public boolean isSubjectSet();
}
