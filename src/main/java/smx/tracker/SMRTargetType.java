package smx.tracker;

/**
 * The target is a spherically mounted retroreflector (SMR). A diameter of 0 means a
 * user-defined SMR.
 */
public class SMRTargetType extends TargetType {

	private double diameter;

	/**
	 * Stored without a range check; 0 stays the marker for a user-defined SMR.
	 */
	public SMRTargetType(double diameter) {
		this.diameter = diameter;
	}

	/**
	 * Returns the diameter of the target, in metres.
	 * @return the diameter
	 */
	public double getDiameter() {
		return diameter;
	}
}
