package smx.tracker;

/**
 * Thrown when the tracker cannot be disconnected.
 */
public class DisconnectFailedException extends TrackerException {

	/**
	 * Carries no message: the implicit super() call uses TrackerException's no-argument
	 * constructor.
	 */
	public DisconnectFailedException() {
	}
}
