package smx.tracker.event;

import java.util.EventListener;

/**
 * Callback for changes reported by the tracker.
 */
public interface ChangeListener extends EventListener {
	/**
	 * Receives each ChangeEvent; getChange gives the reported change.
	 */
	void changeOccurred(ChangeEvent e);
}
