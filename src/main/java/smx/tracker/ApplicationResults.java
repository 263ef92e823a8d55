package smx.tracker;

/**
 * The outcome of a tracker application such as a check or a compensation.
 */
public class ApplicationResults {

	private String result;

	private String details;

	/* Epoch seconds. */
	private long time;

	/**
	 * Set only through setRawMeasurements; both constructors leave it null.
	 */
	private String rawMeasurements;

	/**
	 * The details are empty.
	 */
	public ApplicationResults(String result, long time) {
		// Delegates with an empty details string, so this constructor never leaves details null.
		this(result, "", time);
	}

	/**
	 * Values are stored as passed; a null details here makes getDetails return null.
	 */
	public ApplicationResults(String result, String details, long time) {
		this.result = result;
		this.details = details;
		this.time = time;
	}

	/**
	 * Returns the result, for example "Pass", "Fail" or "Recommendation".
	 * @return the result
	 */
	public String getResult() {
		return result;
	}

	/**
	 * Returns when the application ran.
	 * @return the time in seconds since 1970-01-01 UTC
	 */
	public long getTime() {
		return time;
	}

	/**
	 * Returns the details of the result.
	 * @return the details; "" if none were given
	 */
	public String getDetails() {
		return details;
	}

	/**
	 * Stores the raw measurements the result is based on.
	 * @param rawMeasurements the raw measurements; may be null
	 */
	public void setRawMeasurements(String rawMeasurements) {
		this.rawMeasurements = rawMeasurements;
	}

	/**
	 * Returns the raw measurements the result is based on.
	 * @return the raw measurements; null if none were stored
	 */
	public String getRawMeasurements() {
		return rawMeasurements;
	}
}
