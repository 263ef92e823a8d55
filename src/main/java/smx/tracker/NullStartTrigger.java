/*
 * A start trigger whose equals matches any NullStartTrigger instance and never null.
 */
package smx.tracker;

public class NullStartTrigger extends StartTrigger {

	public NullStartTrigger() {}
	
	@Override
	public boolean equals(StartTrigger d) {
		if(null == d) return false;
		else return d instanceof NullStartTrigger;
	}

}
