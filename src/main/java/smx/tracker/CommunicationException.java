package smx.tracker;

/**
 * Thrown when the communication with the tracker fails.
 */
public class CommunicationException extends TrackerException {

	/**
	 * The message is passed unchanged to the TrackerException constructor.
	 */
	public CommunicationException(String s) {
		super(s);
	}
}
