package smx.tracker;

/**
 * A diagnostic message from the tracker, with a diagnostic code from 0 to 8.
 */
public class Diagnostic extends AsyncMsg {

	private int code;

	private double timeStamp;

	private int id;

	private String trackerSpecifics;

	/**
	 * Each argument is stored as given. The 0 to 8 code range is not checked here, and a null
	 * trackerSpecifics stays null.
	 */
	public Diagnostic(int code, double timeStamp, int id, String trackerSpecifics){
		this.code = code;
		this.timeStamp = timeStamp;
		this.id = id;
		this.trackerSpecifics = trackerSpecifics;
	}

	/**
	 * Returns the diagnostic code, 0 to 8.
	 * @return The diagnostic code
	 */
	public int getCode(){
		return code;
	}

	/**
	 * Returns the time stamp.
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
}
