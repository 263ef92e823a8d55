package smx.tracker.event;

import java.util.EventObject;

/**
 * Event for factory background measurement records that are ready.
 */
public class FactoryBkndMeasureDataEvent extends EventObject {
	private final int records;

	public FactoryBkndMeasureDataEvent(Object source, int records) {
		super(source);
		// Stored as given, so a zero or negative count is accepted.
		this.records = records;
	}

	public int getRecords() { return records; }
}
