package smx.tracker;

/**
 * Thrown when the call is not permitted.
 */
public class PermissionException extends TrackerException {

	/**
	 * The message goes unchanged to TrackerException. No other state is kept.
	 */
	public PermissionException(String s) {
		super(s);
	}
}
