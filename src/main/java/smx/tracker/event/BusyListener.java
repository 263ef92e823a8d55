package smx.tracker.event;

import java.util.EventListener;

/**
 * Callback for changes of the busy state.
 */
public interface BusyListener extends EventListener {
	/**
	 * Receives each BusyEvent carrying all three busy flags.
	 */
	void stateChanged(BusyEvent e);
}
