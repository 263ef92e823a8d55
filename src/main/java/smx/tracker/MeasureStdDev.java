package smx.tracker;

/**
 * The standard deviations of one observation of a general measurement, one per data tag.
 */
public class MeasureStdDev {

	private Object[] stdDevs;

	/**
	 * The array is kept as given, so later changes to it show through the getters.
	 */
	MeasureStdDev(Object[] stdDevs) {
		this.stdDevs = stdDevs;
	}

	public int getNumDataElements() { return stdDevs.length; }

	public Object getDataElement(int index) { return stdDevs[index]; }
}
