package smx.tracker;

/**
 * Base class of the statistics that can come with a point measurement.
 */
public abstract class MeasurePointStats {
}
