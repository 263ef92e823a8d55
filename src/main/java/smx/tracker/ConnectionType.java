package smx.tracker;

/**
 * Describes the type of connection used to transfer data between the tracker and the computer.
 */
public class ConnectionType {
	
	/**
	 * There is no connection
	 */
	public static final int NONE		= 0;
	
	/**
	 * The tracker is connected to the computer by wire
	 */
	public static final int WIRED		= 1;
	
	/**
	 * The tracker is connected to the computer using wifi
	 */
	public static final int WIFI		= 2;
	
	/**
	 * It is not possible to determine how the tracker is connected
	 */
	public static final int INDETERMINATE = 3;
}
