package smx.tracker;

/**
 * The result of a check against the maximum permissible error (MPE).
 */
public class MPEResultsData {

	private double error;
	private double mpe;
	/* error / mpe */
	private double ratio;
	private boolean specMet;

	/**
	 * Nothing here checks that ratio equals error / mpe or that specMet agrees with them.
	 */
	public MPEResultsData(double error, double mpe, double ratio, boolean specMet) {
		this.error = error;
		this.mpe = mpe;
		this.ratio = ratio;
		this.specMet = specMet;
	}

	public double error() { return error; }

	public double mpe() { return mpe; }

	public double ratio() { return ratio; }

	public boolean specMet() { return specMet; }
}
