package smx.tracker.event;

import java.util.EventObject;

/**
 * Event for background measurement records that are ready.
 */
public class BkndMeasureDataEvent extends EventObject {
	private final int records;

	public BkndMeasureDataEvent(Object source, int records) {
		super(source);
		// Stored as given, so a zero or negative count is accepted.
		this.records = records;
	}

	public int getRecords() { return records; }
}
