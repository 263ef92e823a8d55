package smx.tracker;

/**
 * A mirror target.
 */
public class MirrorTargetType extends TargetType {
}
