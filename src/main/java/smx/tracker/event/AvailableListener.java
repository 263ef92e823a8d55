/*
 * Callback for receiving AvailableEvent notifications when availability changes.
 */
package smx.tracker.event;

import java.util.EventListener;

public interface AvailableListener extends EventListener {
    void availabilityChanged(AvailableEvent e);
}
