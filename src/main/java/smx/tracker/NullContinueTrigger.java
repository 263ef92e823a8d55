/*
 * A continue trigger whose equals matches any NullContinueTrigger instance and never null.
 */
package smx.tracker;

public class NullContinueTrigger extends ContinueTrigger {

	public NullContinueTrigger() {}
	
	@Override
	public boolean equals(ContinueTrigger d) {
		if(null == d) return false;
		else return d instanceof NullContinueTrigger;
	}

}
