package smx.tracker;

/**
 * Thrown when connecting while already connected.
 */
public class AlreadyConnectedException extends TrackerException {

	/**
	 * Built without a message; the type alone reports the repeated connect attempt.
	 */
	public AlreadyConnectedException() {
	}
}
