package smx.tracker.event;

import java.util.EventListener;

/**
 * Callback for new factory background measurement data.
 */
public interface FactoryBkndMeasureDataListener extends EventListener {
	/**
	 * Receives each FactoryBkndMeasureDataEvent; getRecords gives the count that is ready.
	 */
	void dataAvailable(FactoryBkndMeasureDataEvent e);
}
