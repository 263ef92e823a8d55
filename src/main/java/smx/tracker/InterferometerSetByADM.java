package smx.tracker;

/**
 * Distance by the interferometer, with its start distance set by the absolute distance meter.
 */
public class InterferometerSetByADM extends DistanceMode {
}
