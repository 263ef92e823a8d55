package smx.tracker;

/**
 * Thrown on a double fault of the tracker.
 */
public class DoubleFaultException extends TrackerException {

	/**
	 * The message is passed unchanged to the TrackerException constructor.
	 */
	public DoubleFaultException(String s) {
		super(s);
	}
}
