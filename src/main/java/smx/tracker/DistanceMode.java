package smx.tracker;

/**
 * How the tracker measures distance.
 */
public abstract class DistanceMode {
}
