package smx.tracker;

/**
 * Thrown when the tracker requests more information.
 */
public class RequestException extends TrackerException {

	/**
	 * The message is handed unchanged to TrackerException.
	 */
	public RequestException(String s) {
		super(s);
	}
}
