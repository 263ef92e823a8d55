package smx.tracker;

/**
 * A tag for an unsigned 32-bit value; it travels as a Long.
 */
public class DataTagUnsigned32 extends DataTag {

	/**
	 * Adds no state; the subclass type alone marks the value as a Long.
	 */
	public DataTagUnsigned32(String name) {
		super(name);
	}
}
