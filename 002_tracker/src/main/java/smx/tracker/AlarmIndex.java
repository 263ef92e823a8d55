package smx.tracker;

/**
 * This class contains the information about alarm and callback types and their location in
 * the alarm/callback vector.
 * <p><b></b>
 */
public class AlarmIndex {
	/**
	 * Starting location of the regular alarm values that are either present or missing.
	 */
	protected final static int REGULAR_ALARM_INDEX_START= 1;

	/**
	 * This alarm is generated when the first tracker battery voltage level falls below a factory-determined
	 * level.
	 */
	public static final int BATTERY_1 = 1;

	/**
	 * This alarm is generated when the second tracker battery voltage level falls below a factory-determined
	 * level.
	 */
	public static final int BATTERY_2 = 2;

	/**
	 * Reserved.
	 */
	public static final int EXT_TEMP_1 = 3;

	/**
	 * Reserved.
	 */
	public static final int PROBE_BATTERY = 4;
	
	/**
	 * Ending position of the regular values.
	 */
	protected final static int REGULAR_ALARM_INDEX_END= 4;

	/**
	 * Starting location of the change alarm values that are either present or missing.
	 */
	protected final static int CHANGE_ALARM_INDEX_START= 11;
	
	/**
	 * Target type change.
	 */
	protected final static int TARGET_TYPE= 11;

	/**
	 * Probe status event, determined by probe connection and disconnection.
	 */
	protected final static int PROBE_CONNECTED= 12;

	/**
	 * Probe state callback, generated when the state of the probe is changed.
	 */
	protected final static int PROBE_CHANGE= 13;

	/**
	 * Probe battery state change, generated when the state of the probe battery reaches the predefined level of discharging.
	 */
	protected final static int PROBE_BATTERY_STATE_CHANGE= 14;

	/**
	 * Ending location of the change alarm values that are either present or missing.
	 */
	protected final static int CHANGE_ALARM_INDEX_END= 20;
	
	
	/**
	 * Starting location of the button state alarm/callback values..
	 */
	protected final static int PROBE_BUTTON_ALARM_INDEX_START= 21;

	/**
	 * Ending location of the button state alarm/callback values..
	 */
	protected final static int PROBE_BUTTON_ALARM_INDEX_END= 24;
	
	
	/**
	 * Starting position of the alarm values.
	 */
	protected final static int ALARM_INDEX_START= REGULAR_ALARM_INDEX_START;

	/**
	 * Ending position of the alarm values.
	 */
	protected final static int ALARM_INDEX_END= PROBE_BUTTON_ALARM_INDEX_END;
}
