package smx.tracker;

/**
 * This class extends the class <code>smx.tracker.ContinueTrigger</code> and indicates that the type of
 * the trigger is distance delta.
 * <p><b></b>
 */
public class DistanceTrigger extends ContinueTrigger {

	/* The distance delta value set. */
	private double distanceDelta;

	public DistanceTrigger(double distanceDelta) {
		// Goes through setDistance, so a zero or negative delta is rejected at construction.
		setDistance(distanceDelta);
	}
	
	/**
	 * This method returns the distance delta value.
	 * @return the distance delta value.
	 */
	public double getDistance() {
		return(this.distanceDelta);
	}

	/**
	 * This method sets the distance delta value.
	 * @param distanceDelta the distance delta value. If this parameter is less than or equal to 0, an <code>IllegalArgumentException</code>
	 * is thrown.
	 * @throws IllegalArgumentException illegal <code>distanceDelta</code> value.
	 */	
	public void setDistance (double distanceDelta) {
		// Unlike the SDM check, zero is rejected here as well, so the delta must be strictly
		// positive. NaN still passes.
		if (distanceDelta <= 0) {
			throw new IllegalArgumentException();
		}

		this.distanceDelta = distanceDelta;
	}

	/**
	 * This method compares this object with the object specified by the <code>trigger</code> parameter.
	 * Equality and non-equality is determined relative to the the instance type of this object and the
	 * values of all their internal parameters.
	 * @param trigger the ContinueTrigger object used for comparison.
     * @return <code>true</code> if <code>this</code> and <code>trigger</code>
     * represent the same type trigger with the same internal parameters' values;
     * <code>false</code> otherwise.
	 */
	public boolean equals (ContinueTrigger trigger) {

		if (null == trigger) {
			return(false);
		}

		if (!(trigger instanceof DistanceTrigger)) {
			return(false);
		}

		// Exact double comparison; deltas that differ only by rounding compare unequal.
		return(((DistanceTrigger)trigger).distanceDelta == this.distanceDelta);
	}
}
