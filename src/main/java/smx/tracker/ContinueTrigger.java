package smx.tracker;

/**
 * The trigger that takes each further observation of a measurement. The trackers compare
 * continue triggers through {@link #equals(ContinueTrigger)}.
 */
public abstract class ContinueTrigger {

	/**
	 * Compares by trigger type and by the values of the trigger, if it has any.
	 * @param trigger the trigger to compare with
	 * @return <code>true</code> if <code>trigger</code> is the same trigger; <code>false</code>
	 * otherwise or if <code>trigger</code> is null.
	 */
	public abstract boolean equals(ContinueTrigger trigger);
}
