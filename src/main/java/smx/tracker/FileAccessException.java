package smx.tracker;

/**
 * Thrown when a file on the tracker cannot be accessed.
 */
public class FileAccessException extends TrackerException {

	/**
	 * The message goes unchanged to the TrackerException constructor.
	 */
	public FileAccessException(String s) {
		super(s);
	}
}
