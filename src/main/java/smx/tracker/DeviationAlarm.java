package smx.tracker;

/**
 * This alarm type can be used for reflecting the action of alarms that define a minimum and a maximum threshold of operation
 * with respect to a certain baseline set point.
 */
public class DeviationAlarm extends AlarmType {

	private double setPoint;

	private double deviation;

	/**
	 * The set point itself has no range check.
	 */
	public DeviationAlarm(double setPoint, double deviation){
        // Zero or negative deviations throw. NaN gets past this check because NaN <= 0 is false.
        if (deviation <= 0) throw new IllegalArgumentException(Tracker.res.getString("Invalid_Deviation"));

		this.setPoint = setPoint;
		this.deviation = deviation;

	}

	/**
	 * Returns the set point of the alarm
	 * @return The set point
	 */
    public double getSetPoint(){
        return this.setPoint;
    }

	/**
	 * Returns the deviation for that set point
	 * @return The deviation
	 */
    public double getDeviation(){
        return this.deviation;
    }
}
