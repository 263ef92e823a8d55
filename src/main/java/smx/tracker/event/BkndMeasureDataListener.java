package smx.tracker.event;

import java.util.EventListener;

/**
 * Callback for new background measurement data.
 */
public interface BkndMeasureDataListener extends EventListener {
	/**
	 * Receives each BkndMeasureDataEvent; getRecords gives how many records are ready.
	 */
	void dataAvailable(BkndMeasureDataEvent e);
}
