package smx.tracker;

/**
 * An alarm from the tracker: an alarm number that is switched on or off.
 */
public class Alarm extends AsyncMsg {

	private int alarmNumber;

	/**
	 * True when the alarm is switched on, false when it is switched off.
	 */
	private boolean state;

	private double timeStamp;

	private int id;

	private String trackerSpecifics;

	/**
	 * The class has no setters, so an Alarm keeps exactly the values given here for its whole
	 * life.
	 */
	public Alarm(int alarmNumber, boolean state, double timeStamp, int id, String trackerSpecifics){
		this.alarmNumber = alarmNumber;
		this.state = state;
		this.timeStamp = timeStamp;
		this.id = id;
		this.trackerSpecifics = trackerSpecifics;
	}

	/**
	 * Returns the alarm number.
	 * @return The alarm number
	 */
	public int getAlarmNumber(){
		return alarmNumber;
	}

	/**
	 * Returns whether the alarm is on.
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
