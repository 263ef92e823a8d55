package smx.tracker;

/**
 * The result of a probe compensation: x, y, z, a, b and c, with the temperature
 * and time of the compensation and a calculation status.
 */
public class ProbeCompensationData {

	private double x, y, z;
	private double a, b, c;
	private double temperature;
	private double time;
	private int status;

	/**
	 * Fields are set only here and there are no setters. In the arguments, a, b and c come right
	 * after z and before temperature.
	 */
	public ProbeCompensationData(double x, double y, double z, double a, double b, double c,
			double temperature, double time, int status) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.a = a;
		this.b = b;
		this.c = c;
		this.temperature = temperature;
		this.time = time;
		this.status = status;
	}

	public double x() { return x; }

	public double y() { return y; }

	public double z() { return z; }

	public double temperature() { return temperature; }

	/**
	 * @return the time of the compensation, in seconds since 1970-01-01 UTC
	 */
	public double time() { return time; }

	public double a() { return a; }

	public double b() { return b; }

	public double c() { return c; }

	public int status() { return status; }
}
