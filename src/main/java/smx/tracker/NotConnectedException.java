package smx.tracker;

/**
 * Thrown when the tracker is not connected.
 */
public class NotConnectedException extends TrackerException {

	/**
	 * Takes no message, so the exception type alone reports the missing connection.
	 */
	public NotConnectedException() {
	}
}
