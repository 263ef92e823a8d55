package smx.tracker;

/**
 * No alarm.
 */
public class NullAlarm extends AlarmType {
}
