/*
 * Relays each availability event to a native handler, along with the peer pointer last stored
 * through setPeerPtr.
 */
package smx.tracker.event;

import java.util.EventObject;

public class NativeAvailableListener implements AvailableListener, NativeListener {
    private long peerPtr = 0;

    @Override
    public void availabilityChanged(AvailableEvent e) {
        // Passes 0 if setPeerPtr has not been called yet.
        nativeEventHandler(e, peerPtr);
    }

    @Override
    public void setPeerPtr(long peerPtr) {
        this.peerPtr = peerPtr;
    }

    @Override
    public native void nativeEventHandler(EventObject e, long peerPtr);
}
