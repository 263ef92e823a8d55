package smx.tracker;

/**
 * One observation of a general measurement: a time stamp and one value per data tag, in tag
 * order. The standard deviations are present only when the filter was a StdDevFilter.
 */
public class MeasureData {

	private double timeStamp;

	private Object[] data;

	private MeasureStdDev stdDev;

	/**
	 * The array is kept as given, not copied; stdDev may be null.
	 */
	MeasureData(double timeStamp, Object[] data, MeasureStdDev stdDev) {
		this.timeStamp = timeStamp;
		this.data = data;
		this.stdDev = stdDev;
	}

	/**
	 * Returns the time stamp of the observation, in seconds.
	 * @return the time stamp
	 */
	public double time() {
		return timeStamp;
	}

	/**
	 * Returns the number of values, one per data tag.
	 * @return the number of values
	 */
	public int getNumDataElements() {
		// Throws NullPointerException if the constructor was given a null array.
		return data.length;
	}

	/**
	 * Returns one value: a Short, Integer, Long or Double, depending on the type of its tag.
	 * @param index the position of the tag in the tag list
	 * @return the value
	 */
	public Object getDataElement(int index) {
		// Throws ArrayIndexOutOfBoundsException outside 0 to getNumDataElements() - 1; callers
		// cast the result to the type of its tag.
		return data[index];
	}

	/**
	 * Returns the standard deviations, one per data tag.
	 * @return the standard deviations; null unless the filter was a StdDevFilter
	 */
	public MeasureStdDev statistics() {
		return stdDev;
	}
}
