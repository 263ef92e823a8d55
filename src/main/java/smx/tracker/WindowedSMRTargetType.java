package smx.tracker;

/**
 * The target is a windowed spherically mounted retroreflector.
 */
public class WindowedSMRTargetType extends TargetType {

	private double diameter;

	public WindowedSMRTargetType(double diameter) {
		// Stored as given, so zero or negative diameters are accepted.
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
