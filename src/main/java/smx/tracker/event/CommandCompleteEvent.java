package smx.tracker.event;

import java.util.EventObject;

import smx.tracker.TrackerException;

/**
 * Event for the end of a command; the exception is null when the command succeeded.
 */
public class CommandCompleteEvent extends EventObject {
	private final TrackerException exception;

	public CommandCompleteEvent(Object source, TrackerException exception) {
		super(source);
		this.exception = exception;
	}

	/**
	 * Check for null before reading or rethrowing it.
	 */
	public TrackerException getException() { return exception; }
}
