package smx.tracker;

/**
 * Thrown when the shutter state does not allow the command.
 */
public class ShutterStateException extends TrackerException {

	/**
	 * Only the message is kept; the shutter state itself is not recorded.
	 */
	public ShutterStateException(String s) {
		super(s);
	}
}
