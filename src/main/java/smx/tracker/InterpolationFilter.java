package smx.tracker;

/**
 * Matches any other InterpolationFilter; null never matches. The tracker interpolates linearly.
 */
public class InterpolationFilter extends Filter {

	public InterpolationFilter() { }

	@Override
	public boolean equals(Filter f) {
		// Any InterpolationFilter, subclasses included, matches, since there are no fields to
		// compare.
		if(null == f) return false;
		else return f instanceof InterpolationFilter;
	}
}
