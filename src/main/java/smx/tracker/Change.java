package smx.tracker;

public class Change extends AsyncMsg {

    public final static int UNKNOWN = 0;
	public final static int SIGHT_ORIENTATION = 1;
	public final static int TRACKING_MODE = 2;
	public final static int DISTANCE_MODE = 3;
	public final static int TARGET_TYPE = 4;
	public final static int PROBE_CONNECTED = 5;
	public final static int PROBE_CHANGE = 6;
	public final static int PROBE_BATTERY_STATE_CHANGE = 7;
	/**
	 * Code 8 is unused. The numbering is separate from AlarmIndex, so the two sets of codes cannot
	 * be swapped for each other.
	 */
	public final static int TRACKER_BATTERY_1_STATE_CHANGE = 9;
	public final static int TRACKER_BATTERY_2_STATE_CHANGE = 10;
	public final static int RUN_AUTO_COMP = 11;
	public final static int NEED_HOME = 12;

	private int changeCode;

	/**
	 * A double, so the value is read as given. The unit depends on the caller.
	 */
	private double timeStamp;

	private int id;

	private String trackerSpecifics;

	private Object relatedData;

	/**
	 * All fields are set once here and have no setters; relatedData and trackerSpecifics may be
	 * null.
	 */
	public Change(int changeCode, double timeStamp, int id, String trackerSpecifics, Object relatedData){
		this.changeCode = changeCode;
		this.timeStamp = timeStamp;
		this.id = id;
		this.trackerSpecifics = trackerSpecifics;
		this.relatedData = relatedData;
	}

	/**
	 * Returns the specific change related code. This is one of the codes specified in this class.
	 * @return The change code
	 */
	public int getCode(){
		return this.changeCode;
	}

	/**
	 * Returns the time stamp of the change.
	 *
	 * @return The time stamp
	 */
	public double getTimeStamp(){
		return timeStamp;
	}

	/**
	 * Returns the id
	 * @return The id
	 */
	public int getID(){
		return id;
	}

	/**
	 * Returns specific tracker information
	 * @return Tracker specifics
	 */
	public String getTrackerSpecifics(){
	    return trackerSpecifics;
	}

	/**
	 * Returns the object (if any) related with the change.
	 * @return Object related with the change. May be null
	 */
	public Object getRelatedData(){
		return relatedData;
	}
}
