package smx.tracker;

/**
 * An alarm that goes off when the value rises above a set point.
 */
public class HighAlarm extends AlarmType {

	private double setPoint;

	/**
	 * The set point is stored as given, with no range check.
	 */
	public HighAlarm(double setPoint) {
		this.setPoint = setPoint;
	}

	/**
	 * Returns the set point of the alarm
	 * @return The set point
	 */
	public double getSetPoint() {
		return setPoint;
	}
}
