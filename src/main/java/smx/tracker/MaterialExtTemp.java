package smx.tracker;

/**
 * The sensor measures the material temperature.
 */
public class MaterialExtTemp extends ExtTempType {
}
