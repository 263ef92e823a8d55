/*
 * Holds a battery state code given at construction; the three constants name the codes.
 */
package smx.tracker;

public class ProbeBatteryState {

	int state = ProbeBatteryState.ERROR_STATE;
	
	public static final int ACCURATE = 0;
	public static final int INACCURATE = 1;
	public static final int ERROR_STATE = 2;
	
	ProbeBatteryState(int s) {
		super();
		state = s;
	}
	
	public int getBatteryState() {
		return state;
	}
	
}
