package smx.tracker;

/**
 * Thrown when the tracker rejects a command.
 */
public class BadCommandException extends TrackerException {

	/**
	 * The message s is passed unchanged to TrackerException.
	 */
	public BadCommandException(String s) {
		super(s);
	}
}
