package smx.tracker;

/**
 * Thrown when the tracker does not respond.
 */
public class NoResponseException extends TrackerException {

	/**
	 * Takes no message, so the exception type alone reports the missing response.
	 */
	public NoResponseException() {
	}
}
