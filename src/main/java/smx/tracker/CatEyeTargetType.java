package smx.tracker;

/**
 *
 * This class extends the class <code>smx.tracker.TargetType</code> and introduces information
 * describing the CatEye target type.
 * <p><b></b>
 */
public class CatEyeTargetType extends TargetType {

	private double targetOffset;
	private double targetDiameter;

	/**
	 * This constructor creates an instance of the CatEyeTargetType class using the user-defined CatEye target parameters.
	 * @param targetOffset offset of the target optical center from the front of the target housing.
     * @param targetDiameter the antireflective tip diameter. If this parameter is less than 0, an <code>IllegalArgumentException</code>
	 * is thrown.
	 * @throws IllegalArgumentException illegal <code>targetDiameter</code> value.
	 */	
	public CatEyeTargetType(double targetOffset, double targetDiameter) {
		// Zero is allowed; only negative diameters are rejected, and NaN passes this check.
		if (targetDiameter < 0) {
			throw new IllegalArgumentException();
		}

		// The offset is not checked, so it may be negative.
		this.targetOffset = targetOffset;
		this.targetDiameter = targetDiameter;
	}

	/**
	 * This method returns the target offset.
	 * @return the target offset.
	 */
	public double getOffset() {
		return this.targetOffset;
	}

	/**
	 * This method returns the target diameter.
	 * @return the target diameter.
	 */
	public double getDiameter() {
		return this.targetDiameter;
	}
}
