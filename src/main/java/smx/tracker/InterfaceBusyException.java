package smx.tracker;

/**
 * Thrown when the interface is busy or its queue is full.
 */
public class InterfaceBusyException extends TrackerException {

	/**
	 * The message is passed unchanged to TrackerException.
	 */
	public InterfaceBusyException(String s) {
		super(s);
	}
}
