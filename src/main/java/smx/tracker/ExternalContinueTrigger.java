package smx.tracker;

/**
 * Takes each observation on an external (digital input) signal. Matches any other
 * ExternalContinueTrigger; null never matches.
 */
public class ExternalContinueTrigger extends ContinueTrigger {

	public ExternalContinueTrigger() { }

	@Override
	public boolean equals(ContinueTrigger trigger) {
		// The trigger carries no settings, so any two instances count as the same.
		if(null == trigger) return false;
		else return trigger instanceof ExternalContinueTrigger;
	}
}
