package smx.tracker;

/**
 * What an external temperature sensor measures.
 */
public abstract class ExtTempType {
}
