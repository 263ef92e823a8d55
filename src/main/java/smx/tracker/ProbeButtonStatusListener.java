/*
 * Turns alarm events into probe button events: alarms whose number falls in the probe button range
 * are forwarded to the button interface, and all others are ignored.
 */
package smx.tracker;

import smx.tracker.event.AlarmEvent;
import smx.tracker.event.AlarmListener;
import smx.tracker.event.ProbeButtonEvent;

/**
 * An alarm listener for {@link Tracker}. This will convert alarm firings to
 * ProbeButton Listener invocations.
 * 
 * 
 * 
 */
class ProbeButtonStatusListener implements AlarmListener {
	private ProbeButtonInterface m_buttonIntf;

	ProbeButtonStatusListener(ProbeButtonInterface intf) {
		m_buttonIntf = intf;
	}

	@Override
	public void alarmChanged(AlarmEvent ae) {
		try {
			Alarm alarm = ae.getAlarm();
			int alarmNumber = alarm.getAlarmNumber();
			boolean state = alarm.getState();
			alarm.getID();
			double alarmTime = alarm.getTimeStamp();
			String buttonName = alarm.getTrackerSpecifics();
			// The range is inclusive at both ends, and the button index is the alarm number minus
			// the range start, so the start alarm becomes button 0.
			if (alarmNumber >= AlarmIndex.PROBE_BUTTON_ALARM_INDEX_START && alarmNumber <= AlarmIndex.PROBE_BUTTON_ALARM_INDEX_END) {
				// A true alarm state is sent as 1 and false as 0, with the tracker-specific text
				// as the button name.
				m_buttonIntf.invokeListener(new ProbeButtonEvent(ae.getSource(),
						alarmNumber - AlarmIndex.PROBE_BUTTON_ALARM_INDEX_START, alarmTime, ((state == false) ? 0 : 1),
						buttonName));
			}
		} catch (Exception e) {
			// Any exception, including one thrown by a button listener, is printed to standard
			// output and not rethrown.
			System.out.println("EXCEPTION: " + e.getMessage());
			System.out.println(e);
		}
	}
}
