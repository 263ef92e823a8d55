package smx.tracker.event;

import java.util.EventListener;

/**
 * Callback for probe button presses and releases.
 */
public interface ProbeButtonListener extends EventListener {
	/**
	 * Receives each ProbeButtonEvent; getState tells a press from a release.
	 */
	void buttonStatusChanged(ProbeButtonEvent e);
}
