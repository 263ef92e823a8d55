package smx.tracker;

/**
 * This class extends the class <code>smx.tracker.Filter</code> and indicates that the type of
 * the filter is average.
 * <p><b></b>
 */
public class AverageFilter extends Filter {

	/**
	 * This method compares this object with the object specified by the <code>filter</code> parameter.
	 * Equality and non-equality is determined relative to the the instance type of this object.
	 * @param filter the Filter object used for comparison.
     * @return <code>true</code> if <code>this</code> and <code>filter</code>
     * represent the same type filter; <code>false</code> otherwise.
	 */
	public boolean equals (Filter filter) {

		// Any AverageFilter subclass also compares equal, since only the type is checked and there
		// are no parameters.
		if (null == filter) {
			return(false);
		}
	
		return(filter instanceof AverageFilter);
	}
}
