package smx.tracker;

/**
 * The sensor measures the air temperature.
 */
public class AirExtTemp extends ExtTempType {
}
