package smx.tracker;

/**
 * Thrown when the asynchronous messages are already started.
 */
public class AsyncAlreadyStartedException extends TrackerException {

	/**
	 * Carries no message. startAsync throws it while async is running.
	 */
	public AsyncAlreadyStartedException() {
	}
}
