package smx.tracker;

/**
 * Distance by the absolute distance meter only.
 */
public class ADMOnly extends DistanceMode {
}
