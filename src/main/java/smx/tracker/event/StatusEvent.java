/*
 * Wraps a Status for StatusListener callbacks. The test reads the status's code, state, time stamp
 * and tracker text from it.
 */
package smx.tracker.event;

import java.util.EventObject;

import smx.tracker.Status;

/**
 * Event carrying a status change.
 */
public class StatusEvent extends EventObject {
	private final Status status;

	public StatusEvent(Object source, Status status) {
		super(source);
		this.status = status;
	}

	public Status getStatus() { return status; }
}
