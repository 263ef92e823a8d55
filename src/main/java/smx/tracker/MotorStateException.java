package smx.tracker;

/**
 * Thrown when the motor state does not allow the command.
 */
public class MotorStateException extends TrackerException {

	/**
	 * The message goes unchanged to TrackerException. This class keeps no state of its own.
	 */
	public MotorStateException(String s) {
		super(s);
	}
}
