/*
 * Wraps an Alarm for AlarmListener callbacks and keeps the object that fired it as the EventObject
 * source.
 */
package smx.tracker.event;

import java.util.EventObject;

import smx.tracker.Alarm;

/**
 * Event carrying an alarm change.
 */
public class AlarmEvent extends EventObject {
	private final Alarm alarm;

	public AlarmEvent(Object source, Alarm alarm) {
		super(source);
		this.alarm = alarm;
	}

	public Alarm getAlarm() {
		return alarm;
	}
}
