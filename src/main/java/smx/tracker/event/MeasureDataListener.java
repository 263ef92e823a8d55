package smx.tracker.event;

import java.util.EventListener;

/**
 * Callback for new measurement data.
 */
public interface MeasureDataListener extends EventListener {
	/**
	 * Receives each MeasureDataEvent; getRecords gives the count that is ready.
	 */
	void dataAvailable(MeasureDataEvent e);
}
