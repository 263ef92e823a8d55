/*
 * A filter whose equals matches any StdDevFilter instance and never null.
 */
package smx.tracker;

public class StdDevFilter extends Filter {
	
	public StdDevFilter() { }
	
	@Override
	public boolean equals(Filter f) {
		if(null == f) return false;
		else return f instanceof StdDevFilter;
	}
	
}
