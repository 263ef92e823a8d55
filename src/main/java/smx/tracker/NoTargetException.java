package smx.tracker;

/**
 * Thrown when no target is found.
 */
public class NoTargetException extends TrackerException {

	/**
	 * The message goes unchanged to TrackerException. No other state is kept.
	 */
	public NoTargetException(String s) {
		super(s);
	}
}
