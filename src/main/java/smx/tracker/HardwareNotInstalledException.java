package smx.tracker;

/**
 * Thrown when the hardware is not installed.
 */
public class HardwareNotInstalledException extends TrackerException {

	/**
	 * The message is passed unchanged to TrackerException.
	 */
	public HardwareNotInstalledException(String s) {
		super(s);
	}
}
