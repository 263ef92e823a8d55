package smx.tracker.event;

import java.util.EventObject;

/**
 * A listener that forwards its events to native code.
 */
public interface NativeListener {
	void setPeerPtr(long peerPtr);

	/**
	 * The pointer is passed with each event as well as through setPeerPtr.
	 */
	void nativeEventHandler(EventObject e, long peerPtr);
}
