package smx.tracker;

/**
 * The sensor is not used.
 */
public class NullExtTemp extends ExtTempType {
}
