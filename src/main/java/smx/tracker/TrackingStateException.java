package smx.tracker;

/**
 * Thrown when the tracking state does not allow the command.
 */
public class TrackingStateException extends TrackerException {

	/**
	 * The message passes straight to TrackerException; this type adds no fields of its own.
	 */
	public TrackingStateException(String s) {
		super(s);
	}
}
