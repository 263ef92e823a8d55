package smx.tracker;

/**
 * Names one data item of the tracker for one-time reads and writes and for measurements. The
 * subclass tells the trackers how the value is encoded.
 */
public abstract class DataTag {

	/**
	 * Set only in the constructor and never changed here, so a tag's name is fixed once created.
	 */
	private String name;

	protected DataTag(String name) {
		this.name = name;
	}

	/**
	 * Returns the tag name as sent to the tracker.
	 * @return the tag name
	 */
	public String getName() {
		return name;
	}
}
