package smx.tracker;

/**
 * A diagnostic message from the tracker, with a diagnostic code from 0 to 8.
 */
public class Diagnostic extends AsyncMsg {

	private int code;

	private double timeStamp;

	private int id;

	private String trackerSpecifics;

	public Diagnostic(int code, double timeStamp, int id, String trackerSpecifics){
		this.code = code;
		this.timeStamp = timeStamp;
		this.id = id;
		this.trackerSpecifics = trackerSpecifics;
	}
}
