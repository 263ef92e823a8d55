package smx.tracker;

/**
 * Thrown when a message or history line cannot be parsed.
 */
public class DataFormatException extends TrackerException {

	/**
	 * Carries no message: the implicit super() call uses TrackerException's no-argument
	 * constructor.
	 */
	public DataFormatException() {
	}
}
