package smx.tracker.event;

import java.util.EventListener;

/**
 * Callback for connection changes.
 */
public interface ConnectListener extends EventListener {
	/**
	 * Receives each ConnectEvent; isConnected tells a connection made from lost.
	 */
	void connectionChanged(ConnectEvent e);
}
