package smx.tracker;

/**
 * The kind of target the tracker follows.
 */
public abstract class TargetType {
}
