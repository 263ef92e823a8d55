package smx.utility;

/**
 * A unit for values shown to the user: user value = base value * realValue + offsetValue.
 */
public class UnitsConversion {

	private String name;
	private double realValue;
	private double constantValue;
	private double offsetValue;
	private int decimalPlaces;

	public UnitsConversion(String name, double realValue, double constantValue, double offsetValue,
			int decimalPlaces) {
		this.name = name;
		this.realValue = realValue;
		this.constantValue = constantValue;
		this.offsetValue = offsetValue;
		this.decimalPlaces = decimalPlaces;
	}

	public String getName() { return name; }

	public double getRealValue() { return realValue; }

	public double getConstantValue() { return constantValue; }

	public double getOffsetValue() { return offsetValue; }

	public int getDecimalPlaces() { return decimalPlaces; }

	/**
	 * The number of decimals that keeps the resolution of the default unit in the new unit,
	 * e.g. metres with 8 places give 5 places in millimetres. The result may be below 1.
	 */
	public static int calculateDecimalPlaces(double defaultRealValue, int defaultDecimalPlaces,
			double newRealValue) {
		// floor rounds down: a ratio of 1000 gives 8 - 3 = 5 places, 500 gives 8 - 2 = 6 places,
		// and 0.001 gives 8 + 3 = 11 places.
		return defaultDecimalPlaces - (int) Math.floor(Math.log10(newRealValue / defaultRealValue));
	}
}
