package smx.tracker.event;

import java.util.EventListener;

/**
 * Callback for new video data.
 */
public interface VideoDataListener extends EventListener {
	/**
	 * Called on the video worker thread, which waits for it to return before its next read.
	 */
	void dataAvailable(VideoDataEvent e);
}
