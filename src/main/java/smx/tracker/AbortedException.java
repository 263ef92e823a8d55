package smx.tracker;

/**
 * Thrown when a command was aborted.
 */
public class AbortedException extends TrackerException {

	/**
	 * Built without a message; the type itself reports that a command was aborted.
	 */
	public AbortedException() {
	}
}
