package smx.tracker;

/**
 * Thrown when the connection cannot be set up.
 */
public class ConnectFailedException extends TrackerException {

	/**
	 * The message is passed unchanged to the TrackerException constructor.
	 */
	public ConnectFailedException(String s) {
		super(s);
	}
}
