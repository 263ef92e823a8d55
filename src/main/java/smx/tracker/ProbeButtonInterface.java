package smx.tracker;

import smx.tracker.event.ProbeButtonEvent;
import smx.tracker.event.ProbeButtonListener;

/**
 * Keeps the probe button listeners and hands button events to them.
 */
interface ProbeButtonInterface {

	void addListener(ProbeButtonListener listener);

	void removeListener(ProbeButtonListener listener);

	/**
	 * ProbeButtonStatusListener calls this once for each probe button alarm it receives.
	 */
	void invokeListener(ProbeButtonEvent event);
}
