package smx.tracker;

/**
 * This class contains the alarm indices.
 * The indices are grouped in consecutive ranges: regular alarms, change alarms and probe button alarms.
 * Each range is delimited by its corresponding START and END index.
 */
public class AlarmIndex{

	/**
	 * Index value of the first regular alarm.
	 */

	protected static final int REGULAR_ALARM_INDEX_START = 1;

    /* Alarm indices */

	public static final int BATTERY_1 = REGULAR_ALARM_INDEX_START;

    public static final int BATTERY_2 = REGULAR_ALARM_INDEX_START + 1;

	public static final int EXT_TEMP_1 = REGULAR_ALARM_INDEX_START + 2;

	public static final int PROBE_BATTERY = REGULAR_ALARM_INDEX_START + 3;

	/**
	 * Regular alarms use 1..4; indices 5..10 belong to no range, so code looping from
	 * ALARM_INDEX_START to ALARM_INDEX_END passes over them too.
	 */
	protected static final int REGULAR_ALARM_INDEX_END = REGULAR_ALARM_INDEX_START + 3;

	/**
	 * Change alarms use 11..20. These are alarm indices, not the codes in Change: TARGET_TYPE is
	 * 11 here but 4 in Change.
	 */
	protected static final int CHANGE_ALARM_INDEX_START = 11;

	protected static final int TARGET_TYPE = CHANGE_ALARM_INDEX_START;

	protected static final int PROBE_CONNECTED	= CHANGE_ALARM_INDEX_START + 1;

	protected static final int	PROBE_CHANGE = CHANGE_ALARM_INDEX_START + 2;

	protected static final int	PROBE_BATTERY_STATE_CHANGE = CHANGE_ALARM_INDEX_START + 3;

	protected static final int	TRACKER_BATTERY_1_ALARM_1_CHANGE = CHANGE_ALARM_INDEX_START + 4;

	protected static final int TRACKER_BATTERY_1_ALARM_2_CHANGE	= CHANGE_ALARM_INDEX_START + 5;

	protected static final int	TRACKER_BATTERY_2_ALARM_1_CHANGE = CHANGE_ALARM_INDEX_START + 6;

	protected static final int	TRACKER_BATTERY_2_ALARM_2_CHANGE = CHANGE_ALARM_INDEX_START + 7;

	protected static final int	RUN_AUTO_COMP = CHANGE_ALARM_INDEX_START + 8;

	protected static final int	NEED_HOME = CHANGE_ALARM_INDEX_START + 9;

	/**
	 * Equals NEED_HOME, so a new change alarm needs this end and every later range moved with it.
	 */
	protected static final int	CHANGE_ALARM_INDEX_END = CHANGE_ALARM_INDEX_START + 9;

	/**
	 * Starts right after the change range, giving the four probe button indices 21..24 with no
	 * named members.
	 */
	protected static final int  PROBE_BUTTON_ALARM_INDEX_START = CHANGE_ALARM_INDEX_END+1;

	/**
	 * Four slots, START..START+3 inclusive, as in the other ranges.
	 */
	protected static final int PROBE_BUTTON_ALARM_INDEX_END = PROBE_BUTTON_ALARM_INDEX_START + 3;

	/**
	 * The index of the first element
	 */
	protected static final int ALARM_INDEX_START = REGULAR_ALARM_INDEX_START;

	/**
	 * The index of the last element
	 */
	protected static final int ALARM_INDEX_END = PROBE_BUTTON_ALARM_INDEX_END;
}
