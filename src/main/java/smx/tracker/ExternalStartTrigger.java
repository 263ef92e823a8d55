package smx.tracker;

/**
 * Starts the measurement on an external (digital input) signal. Matches any other
 * ExternalStartTrigger; null never matches.
 */
public class ExternalStartTrigger extends StartTrigger {

	public ExternalStartTrigger() { }

	@Override
	public boolean equals(StartTrigger trigger) {
		// No settings to compare, so the type alone decides equality.
		if(null == trigger) return false;
		else return trigger instanceof ExternalStartTrigger;
	}
}
