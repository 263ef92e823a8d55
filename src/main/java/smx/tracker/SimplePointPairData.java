package smx.tracker;

/**
 * Two points, each [azimuth, zenith, distance], for the MPE checks: the first is the reference
 * and the second the measured point.
 */
public class SimplePointPairData {

	/**
	 * Each array is read as three values: azimuth, zenith, distance.
	 */
	private double[] firstPoint;
	private double[] secondPoint;

	/**
	 * The arrays are kept as given, not copied.
	 */
	public SimplePointPairData(double[] firstPoint, double[] secondPoint) {
		// Null or wrongly sized arrays are stored without any check.
		this.firstPoint = firstPoint;
		this.secondPoint = secondPoint;
	}

	/**
	 * Returns the stored array itself; the trackers convert it in place.
	 * @return the first point
	 */
	public double[] getFirstPoint() {
		return firstPoint;
	}

	/**
	 * Returns the stored array itself; the trackers convert it in place.
	 * @return the second point
	 */
	public double[] getSecondPoint() {
		return secondPoint;
	}
}
