package smx.tracker;

/**
 * The filter of a measurement. The trackers resend a measurement set-up only when it differs, and
 * compare filters through {@link #equals(Filter)}.
 */
public abstract class Filter {

	/**
	 * Compares by filter type and by the values of the filter, if it has any.
	 * @param f the filter to compare with
	 * @return <code>true</code> if <code>f</code> is the same filter; <code>false</code> otherwise
	 * or if <code>f</code> is null.
	 */
	public abstract boolean equals(Filter f);
}
