package smx.tracker.event;

import java.util.EventListener;

/**
 * Callback for alarm changes.
 */
public interface AlarmListener extends EventListener {
	/**
	 * Receives each AlarmEvent; getAlarm gives the alarm that changed.
	 */
	void alarmChanged(AlarmEvent e);
}
