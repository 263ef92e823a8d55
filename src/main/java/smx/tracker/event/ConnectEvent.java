package smx.tracker.event;

import java.util.EventObject;

/**
 * Event for a connection that was made or lost.
 */
public class ConnectEvent extends EventObject {
	private final boolean connected;

	public ConnectEvent(Object source, boolean connected) {
		super(source);
		// False reports a lost connection, true a connection made.
		this.connected = connected;
	}

	public boolean isConnected() { return connected; }
}
