package smx.tracker;

/**
 * The set-up of a measurement: samples per observation, filter, start trigger and continue
 * trigger.
 */
public class MeasureCfg {

	private int samplesPerObservation;
	private Filter filter;
	private StartTrigger startTrigger;
	private ContinueTrigger continueTrigger;

	/**
	 * Nothing is checked here, so a null filter or trigger and a zero or negative sample count are
	 * stored as given.
	 */
	public MeasureCfg(int samplesPerObservation, Filter filter, StartTrigger startTrigger,
			ContinueTrigger continueTrigger) {
		this.samplesPerObservation = samplesPerObservation;
		this.filter = filter;
		this.startTrigger = startTrigger;
		this.continueTrigger = continueTrigger;
	}

	/**
	 * Returns the number of samples per observation.
	 * @return the samples per observation
	 */
	public int getSamplesPerObservation() {
		return samplesPerObservation;
	}

	/**
	 * Returns the filter.
	 * @return the filter
	 */
	public Filter getFilter() {
		return filter;
	}

	/**
	 * Returns the start trigger.
	 * @return the start trigger
	 */
	public StartTrigger getStartTrigger() {
		// The getters return the same objects that were passed in, not copies.
		return startTrigger;
	}

	/**
	 * Returns the continue trigger.
	 * @return the continue trigger
	 */
	public ContinueTrigger getContinueTrigger() {
		return continueTrigger;
	}
}
