package smx.tracker;

/**
 * This class extends the class <code>smx.tracker.ContinueTrigger</code> and indicates that the type of
 * the trigger is time: one observation every given number of seconds.
 */
public class IntervalTrigger extends ContinueTrigger {

	/* Seconds between observations. */
	private double observationRate;

	/**
	 * The rate is stored unchecked, so zero or negative values are accepted.
	 */
	public IntervalTrigger(double observationRate) {
		this.observationRate = observationRate;
	}

	/**
	 * Returns the observation rate.
	 * @return the seconds between two observations; 0.5 means two observations a second.
	 */
	public double getObservationRate() {
		return observationRate;
	}

	/**
	 * Equal to another IntervalTrigger with exactly the same rate; null never matches.
	 */
	@Override
	public boolean equals(ContinueTrigger trigger) {
		if (null == trigger) {
			return false;
		}

		if (!(trigger instanceof IntervalTrigger)) {
			return false;
		}

		// This is an exact double comparison, so 0.5 and 0.50000001 differ, and a NaN rate never
		// matches, even itself.
		return ((IntervalTrigger)trigger).observationRate == this.observationRate;
	}
}
