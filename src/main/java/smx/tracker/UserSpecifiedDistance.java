package smx.tracker;

/**
 * Distance given by the user.
 */
public class UserSpecifiedDistance extends DistanceMode {
}
