package smx.utility;

/**
 * A unit for values shown to the user: user value = base value * realValue + offsetValue.
 */
public class UnitsConversion {

	public UnitsConversion(String name, double realValue, double constantValue, double offsetValue,
			int decimalPlaces) {
	}

	/**
	 * The number of decimals that keeps the resolution of the default unit in the new unit,
	 * e.g. metres with 8 places give 5 places in millimetres. The result may be below 1.
	 */
	public static int calculateDecimalPlaces(double defaultRealValue, int defaultDecimalPlaces,
			double newRealValue) {
		return defaultDecimalPlaces - (int) Math.floor(Math.log10(newRealValue / defaultRealValue));
	}
}
