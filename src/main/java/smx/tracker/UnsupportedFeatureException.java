package smx.tracker;

/**
 * Thrown when the feature is not available on this tracker model.
 */
public class UnsupportedFeatureException extends TrackerException {

	/**
	 * Use this form when the caller can name the feature that is missing.
	 */
	public UnsupportedFeatureException(String s) {
		super(s);
	}

	/**
	 * With no message, getMessage on this exception gives null.
	 */
	public UnsupportedFeatureException() {
	}
}
