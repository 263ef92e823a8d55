/*
 * Snapshot of three independent busy flags passed to BusyListener callbacks. Each flag is final
 * and fixed at construction, so a listener sees the state at the moment the event was built, not
 * any later change.
 */
package smx.tracker.event;

import java.util.EventObject;

/**
 * Event carrying the busy state of the command, measurement and background measurement.
 */
public class BusyEvent extends EventObject {
	private final boolean command;
	private final boolean measure;
	private final boolean bkndMeasure;

	public BusyEvent(Object source, boolean command, boolean measure, boolean bkndMeasure) {
		super(source);
		this.command = command;
		this.measure = measure;
		this.bkndMeasure = bkndMeasure;
	}

	public boolean isCommandBusy() { return command; }

	public boolean isMeasureBusy() { return measure; }

	public boolean isBkndMeasureBusy() { return bkndMeasure; }
}
