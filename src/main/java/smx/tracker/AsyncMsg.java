package smx.tracker;

/**
 * Base class of the asynchronous messages from the tracker.
 */
public abstract class AsyncMsg {
}
