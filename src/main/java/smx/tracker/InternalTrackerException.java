package smx.tracker;

/**
 * Thrown when the tracker reports an internal error.
 */
public class InternalTrackerException extends TrackerException {

	public InternalTrackerException(String s) {
		super(s);
	}

	/**
	 * Creates the exception without a message, through the implicit super() call.
	 */
	public InternalTrackerException() {
	}
}
