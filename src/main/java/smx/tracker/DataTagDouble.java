package smx.tracker;

/**
 * A tag for a double value; it travels as a Double.
 */
public class DataTagDouble extends DataTag {

	/**
	 * Adds no state; the subclass type alone marks the value as a Double.
	 */
	public DataTagDouble(String name) {
		super(name);
	}
}
