package smx.tracker;

/**
 * Thrown when the laser state does not allow the command.
 */
public class LaserStateException extends TrackerException {

	/**
	 * The message is passed unchanged to TrackerException.
	 */
	public LaserStateException(String s) {
		super(s);
	}
}
