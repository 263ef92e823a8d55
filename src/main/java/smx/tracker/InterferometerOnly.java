package smx.tracker;

/**
 * Distance by the interferometer only.
 */
public class InterferometerOnly extends DistanceMode {
}
