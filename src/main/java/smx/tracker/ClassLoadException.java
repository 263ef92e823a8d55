package smx.tracker;

/**
 * Thrown when the tracker implementation class cannot be loaded.
 */
public class ClassLoadException extends TrackerException {

	/**
	 * Carries no message and uses TrackerException's no-argument constructor.
	 */
	public ClassLoadException() {
	}
}
