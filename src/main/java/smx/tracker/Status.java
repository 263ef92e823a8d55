package smx.tracker;

/**
 * A status message from the tracker: a status code that is switched on or off.
 */
public class Status extends AsyncMsg {

	private int code;

	private boolean state;

	private double timeStamp;

	private int id;

	private String trackerSpecifics;

	/**
	 * Values are stored exactly as given. Nothing here checks the code against the 0 to 24 range
	 * stated in getCode, and a null trackerSpecifics is kept and returned as null.
	 */
	public Status(int code, boolean state, double timeStamp, int id, String trackerSpecifics){
		this.code = code;
		this.state = state;
		this.timeStamp = timeStamp;
		this.id = id;
		this.trackerSpecifics = trackerSpecifics;
	}

	/**
	 * Returns the status code, 0 to 24.
	 * @return The status code
	 */
	public int getCode(){
		return code;
	}

	/**
	 * Returns whether the status is on.
	 * @return The state
	 */
	public boolean getState(){
		return state;
	}

	/**
	 * Returns the id
	 * @return The id
	 */
	public int getID(){
		return id;
	}

	/**
	 * Returns the time stamp.
	 * @return The time stamp
	 */
	public double getTimeStamp(){
		return timeStamp;
	}

	/**
	 * Returns specific tracker information
	 * @return Tracker specifics
	 */
	public String getTrackerSpecifics(){
		return trackerSpecifics;
	}
}
