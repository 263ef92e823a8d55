package smx.tracker;

/**
 * A tag for an unsigned 8-bit value; it travels as a Short.
 */
public class DataTagUnsigned8 extends DataTag {

	/**
	 * Adds no state; the subclass type alone marks the value as a Short.
	 */
	public DataTagUnsigned8(String name) {
		super(name);
	}
}
