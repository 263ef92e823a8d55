package smx.tracker;

/**
 * Thrown when a device of the tracker fails.
 */
public class InternalDeviceFailureException extends TrackerException {

	/**
	 * The message is passed unchanged to TrackerException.
	 */
	public InternalDeviceFailureException(String s) {
		super(s);
	}
}
