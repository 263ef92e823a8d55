package smx.tracker;

/**
 * The set-up of an alarm of the tracker; the subclass gives the kind of alarm.
 */
public abstract class AlarmType {
}
