package smx.tracker;

/**
 * This class extends the class <code>smx.tracker.Filter</code> and indicates that the type of
 * the filter is adaptive.
 * <p><b></b>
 */
public class AdaptiveFilter extends Filter {

	/* The SDM value set. */
	private double sdmDesired;

	/**
	 * Goes through setSdm so a negative value is rejected at construction as well, and no instance
	 * ever holds a negative SDM.
	 */
	public AdaptiveFilter(double sdmDesired) {
		setSdm(sdmDesired);
	}

	/**
	 * This method returns the SDM value.
	 * @return the SDM value.
	 */
	public double getSdm() {
		return(this.sdmDesired);
	}

	/**
	 * This method sets the SDM value.
	 * @param sdmDesired the SDM value. If this parameter is less than 0, an <code>IllegalArgumentException</code>
	 * is thrown.
	 * @throws IllegalArgumentException illegal <code>sdmDesired</code> value.
	 */	
	public void setSdm (double sdmDesired) {
		// Zero is accepted; only values strictly below 0 are rejected. NaN compares false here and
		// so passes the check.
		if (sdmDesired < 0) {
			throw new IllegalArgumentException();
		}
		this.sdmDesired = sdmDesired;
	}

	/**
	 * This method compares this object with the object specified by the <code>filter</code> parameter.
	 * Equality and non-equality is determined relative to the the instance type of this object and the
	 * values of all their internal parameters.
	 * @param filter the Filter object used for comparison.
     * @return <code>true</code> if <code>this</code> and <code>filter</code>
     * represent the same type filter with the same internal parameters' values;
     * <code>false</code> otherwise.
	 */
	public boolean equals (Filter filter) {

		// This overloads equals(Filter) rather than overriding equals(Object), so collections that
		// call equals(Object) do not use it.
		if (null == filter) {
			return(false);
		}

		// Any subclass, AdaptiveFilterInternal included, passes this test, so an AdaptiveFilter
		// can report equal to an AdaptiveFilterInternal with the same SDM even though the reverse
		// comparison is false.
		if (!(filter instanceof AdaptiveFilter)) {
			return(false);
		}

		// Exact double comparison: 0.1 and 0.1000000001 are unequal, and a NaN SDM never equals
		// itself.
		return(((AdaptiveFilter)filter).sdmDesired == this.sdmDesired);
	}
}
