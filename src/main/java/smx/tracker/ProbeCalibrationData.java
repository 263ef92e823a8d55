package smx.tracker;

/**
 * The result of a probe calibration: x, y, z with the temperature and time of the calibration
 * and a calculation status.
 */
public class ProbeCalibrationData {

	private double x, y, z;
	private double temperature;
	private double time;
	private int status;

	/**
	 * Fields are set only here and there are no setters, so an instance does not change after
	 * construction.
	 */
	public ProbeCalibrationData(double x, double y, double z, double temperature, double time,
			int status) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.temperature = temperature;
		this.time = time;
		this.status = status;
	}

	public double x() { return x; }

	public double y() { return y; }

	public double z() { return z; }

	public double temperature() { return temperature; }

	public double time() { return time; }

	public int status() { return status; }
}
