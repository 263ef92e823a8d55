package smx.tracker.event;

/**
 * The listener list of the tracker API.
 */
public class EventListenerList extends javax.swing.event.EventListenerList {
}
