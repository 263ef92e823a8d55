package smx.tracker;

/**
 * Thrown when the tracker prompts the user.
 */
public class UserPromptException extends TrackerException {

	/**
	 * The prompt text travels only as the exception message.
	 */
	public UserPromptException(String s) {
		super(s);
	}
}
