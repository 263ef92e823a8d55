package smx.tracker.event;

import java.util.EventObject;

/**
 * Event for video data that is ready.
 */
public class VideoDataEvent extends EventObject {

	public VideoDataEvent(Object source) {
		// Carries no records or count; the source is the object that fired it.
		super(source);
	}
}
