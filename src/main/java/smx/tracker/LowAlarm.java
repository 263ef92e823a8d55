package smx.tracker;

/**
 * An alarm that goes off when the value falls below a set point.
 */
public class LowAlarm extends AlarmType {

	private double setPoint;

	/**
	 * The set point is stored as given, with no range check.
	 */
	public LowAlarm(double setPoint) {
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
