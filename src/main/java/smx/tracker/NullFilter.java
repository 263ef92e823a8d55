/*
 * A filter whose equals matches any NullFilter instance and never null.
 */
package smx.tracker;

public class NullFilter extends Filter {

	public NullFilter() {
		super();
	}
	
	@Override
	public boolean equals(Filter f) {
		if(null == f) return false;
		else {
			return f instanceof NullFilter;
		}
	}

}
