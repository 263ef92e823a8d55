package smx.tracker;

/**
 * Thrown when a measurement that is not running is stopped.
 */
public class MeasureTypeException extends TrackerException {

	/**
	 * No message is passed on, so callers can tell this case apart only by its type.
	 */
	public MeasureTypeException() {
	}
}
