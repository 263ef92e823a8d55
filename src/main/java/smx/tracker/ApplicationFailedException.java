package smx.tracker;

/**
 * Thrown when an application is unknown, already running or cannot be loaded.
 */
public class ApplicationFailedException extends TrackerException {

	/**
	 * The string is passed unchanged to the TrackerException constructor.
	 */
	public ApplicationFailedException(String s) {
		super(s);
	}
}
