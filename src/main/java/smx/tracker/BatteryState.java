/*
 * Holds one battery state code, one of the constants 0 to 4, read back through getBatteryState.
 */
package smx.tracker;

public class BatteryState {

    public static final int ACCURATE		= 0;
    public static final int INACCURATE		= 1;
    public static final int WARNING			= 2;
    public static final int CRITICAL		= 3;
    public static final int NOT_PRESENT		= 4;

	private int state = NOT_PRESENT;

    /**
     * Only smx.tracker code can call this, and values outside 0 to 4 are stored unchecked.
     */
    BatteryState(int state){
        this.state = state;
    }

    public int getBatteryState(){
        return state;
    }
}
