/*
 * Carries one availability flag with its event source; the flag is set at construction and has no
 * setter.
 */
package smx.tracker.event;

import java.util.EventObject;

public class AvailableEvent extends EventObject {
    private boolean isAvailable;

    public AvailableEvent(Object source, boolean isAvailable) {
        super(source);
        this.isAvailable = isAvailable;
    }

    public boolean isAvailable() { return isAvailable; }
}
