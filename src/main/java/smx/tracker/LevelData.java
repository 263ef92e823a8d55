package smx.tracker;

/**
 * A reading of the level, in radians.
 */
public class LevelData {

	private double x, y, z;

	/**
	 * There are no setters, so a reading never changes after construction.
	 */
	public LevelData(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double x() { return x; }

	public double y() { return y; }

	public double z() { return z; }
}
