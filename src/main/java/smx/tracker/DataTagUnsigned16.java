package smx.tracker;

/**
 * A tag for an unsigned 16-bit value; it travels as an Integer.
 */
public class DataTagUnsigned16 extends DataTag {

	/**
	 * Adds no state; the subclass type alone marks the value as an Integer.
	 */
	public DataTagUnsigned16(String name) {
		super(name);
	}
}
