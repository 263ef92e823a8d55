package smx.tracker.event;

import java.util.EventListener;

/**
 * Callback for status changes.
 */
public interface StatusListener extends EventListener {
	/**
	 * Receives each StatusEvent; getStatus gives the new status.
	 */
	void statusChanged(StatusEvent e);
}
