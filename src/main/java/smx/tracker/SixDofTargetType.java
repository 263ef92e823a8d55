package smx.tracker;

/**
 * A six-DOF probe target.
 */
public class SixDofTargetType extends TargetType {
}
