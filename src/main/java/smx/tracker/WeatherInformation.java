/*
 * Carries one weather reading: three measured values and, through the longer constructor, a
 * numeric source code for each. The six-argument constructor first delegates to the three-argument
 * one, so both paths set the readings the same way, and then adds the sources. The shorter
 * constructor leaves each source at Java's default of 0. No value is checked or converted.
 */
package smx.tracker;

/**
 * A reading of the weather sensors: air temperature, air pressure and humidity, and optionally
 * the configured source of each.
 */
public class WeatherInformation {

	private double temperature;
	private double pressure;
	private double humidity;

	private long temperatureSource;
	private long pressureSource;
	private long humiditySource;

	/**
	 * The sources stay 0.
	 */
	public WeatherInformation(double temperature, double pressure, double humidity) {
		this.temperature = temperature;
		this.pressure = pressure;
		this.humidity = humidity;
	}

	public WeatherInformation(double temperature, double pressure, double humidity,
			long temperatureSource, long pressureSource, long humiditySource) {
		this(temperature, pressure, humidity);
		this.temperatureSource = temperatureSource;
		this.pressureSource = pressureSource;
		this.humiditySource = humiditySource;
	}

	public double temperature() { return temperature; }

	public double pressure() { return pressure; }

	public double humidity() { return humidity; }

	public long temperatureSource() { return temperatureSource; }

	public long pressureSource() { return pressureSource; }

	public long humiditySource() { return humiditySource; }
}
