package smx.tracker;

/**
 * Thrown when a user entry is not valid.
 */
public class UserEntryException extends TrackerException {

	/**
	 * The message should say which entry was rejected; only the text is kept.
	 */
	public UserEntryException(String s) {
		super(s);
	}
}
