package smx.tracker.event;

import java.util.EventListener;

/**
 * Callback for applications starting or stopping.
 */
public interface ApplicationListener extends EventListener {
	/**
	 * Receives each ApplicationEvent; isRunning tells a start from a stop.
	 */
	void stateChanged(ApplicationEvent e);
}
