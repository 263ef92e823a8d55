/*
 * Reports one probe button transition with the tracker's timestamp and a free-form
 * tracker-specific string. All values are final and stored as given: the constructor does not
 * check that the button ID or the state falls within the ranges the class comment names.
 */
package smx.tracker.event;

import java.util.EventObject;

/**
 * Event for a probe button (0 to 3) that was pressed (state 1) or released (state 0).
 */
public class ProbeButtonEvent extends EventObject {
	private final int buttonID;
	private final double timeStamp;
	private final int state;
	private final String trackerSpecifics;

	public ProbeButtonEvent(Object source, int buttonID, double timeStamp, int state,
			String trackerSpecifics) {
		super(source);
		this.buttonID = buttonID;
		this.timeStamp = timeStamp;
		this.state = state;
		this.trackerSpecifics = trackerSpecifics;
	}

	public int getButtonID() { return buttonID; }

	public double getTimeStamp() { return timeStamp; }

	public int getState() { return state; }

	public String getTrackerSpecifics() { return trackerSpecifics; }
}
