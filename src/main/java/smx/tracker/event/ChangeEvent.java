package smx.tracker.event;

import java.util.EventObject;

import smx.tracker.Change;

/**
 * Event carrying a change reported by the tracker.
 */
public class ChangeEvent extends EventObject {
	private final Change change;

	public ChangeEvent(Object source, Change change) {
		// EventObject throws IllegalArgumentException if source is null.
		super(source);
		this.change = change;
	}

	public Change getChange() { return change; }
}
