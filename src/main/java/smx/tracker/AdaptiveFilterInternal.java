package smx.tracker;

/**
 * This class extends the class <code>smx.tracker.AdaptiveFilter</code>. In addition to the properties
 * inherited  from the <code>AdaptiveFilter</code> class, <code>AdaptiveFilterInternal</code> has an extra
 * STATUS bit mask property.
 * <p><b></b>
 */
public class AdaptiveFilterInternal extends AdaptiveFilter {

	/* The STATUS bit mask set. */
	private int statusBitMask;

	public AdaptiveFilterInternal(double sdmDesired, int statusBitMask) {
		// The superclass constructor validates the SDM first, so a negative value throws before
		// the status mask is stored.
		super(sdmDesired);
		setStatusMask(statusBitMask);
	}

	/**
	 * This method returns the STATUS bit mask.
	 * @return the STATUS bit mask.
	 */
	public int getStatusMask() {
		return(this.statusBitMask);
	}

	/**
	 * This method sets the STATUS bit mask.
	 * @param statusBitMask the STATUS bit mask.
	 */	
	public void setStatusMask (int statusBitMask) {
		this.statusBitMask = statusBitMask;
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

		if (null == filter) {
			return(false);
		}

		// The exact-type test is stricter than AdaptiveFilter's, so comparing an
		// AdaptiveFilterInternal against a plain AdaptiveFilter with the same SDM is always false
		// from this side.
		if (!(filter instanceof AdaptiveFilterInternal)) {
			return(false);
		}

		// Both the SDM and every bit of the status mask must match; masks differing in a single
		// bit compare unequal.
		return(((AdaptiveFilterInternal)filter).getSdm() == this.getSdm() && ((AdaptiveFilterInternal)filter).statusBitMask == this.statusBitMask);
	}
}
