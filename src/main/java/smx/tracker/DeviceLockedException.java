package smx.tracker;

/**
 * Thrown when the tracker is locked.
 */
public class DeviceLockedException extends TrackerException {

	/**
	 * The message is passed unchanged to the TrackerException constructor.
	 */
	public DeviceLockedException(String s) {
		super(s);
	}
}
