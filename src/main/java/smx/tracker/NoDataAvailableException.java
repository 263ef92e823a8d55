package smx.tracker;

/**
 * Thrown when no data is available.
 */
public class NoDataAvailableException extends TrackerException {

	/**
	 * Takes no message, so the exception type alone tells callers that no data was available.
	 */
	public NoDataAvailableException() {
	}
}
