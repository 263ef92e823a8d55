package smx.tracker;

/**
 * Thrown when the distance is not set.
 */
public class DistanceSetException extends TrackerException {

	/**
	 * The message is passed unchanged to the TrackerException constructor.
	 */
	public DistanceSetException(String s) {
		super(s);
	}
}
