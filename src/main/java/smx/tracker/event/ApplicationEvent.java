package smx.tracker.event;

import java.util.EventObject;

/**
 * Event for an application that started or stopped.
 */
public class ApplicationEvent extends EventObject {
	private final String appName;
	private final boolean running;

	public ApplicationEvent(Object source, String appName, boolean running) {
		// EventObject throws IllegalArgumentException if source is null; appName is stored as
		// given.
		super(source);
		this.appName = appName;
		this.running = running;
	}

	/** True for an application that started, false for one that stopped. */
	public boolean isRunning() {
		return running;
	}

	public String getAppName() { return appName; }
}
