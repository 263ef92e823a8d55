package smx.tracker;

/**
 * One record from the video stream: a video frame or target data, as raw bytes and as the same
 * bytes decoded one character each.
 */
public class VideoData {

	/** The record is a video frame. */
	public static final int VIDEO_TYPE = 0;

	/** The record holds target data. */
	public static final int TARGET_TYPE = 1;

	private double time;
	/**
	 * The arrays are stored as passed, not copied, so changes by the caller show through.
	 */
	private byte[] rawData;
	private char[] charData;
	/**
	 * type is expected to be VIDEO_TYPE or TARGET_TYPE.
	 */
	private int type;
	/**
	 * Boxed, so length and frameId can be null.
	 */
	private Long length;
	private Long frameId;

	public VideoData(double time, byte[] rawData, char[] charData, int type, Long length, Long frameId) {
		this.time = time;
		this.rawData = rawData;
		this.charData = charData;
		this.type = type;
		this.length = length;
		this.frameId = frameId;
	}

	public double time() { return time; }

	public byte[] rawData() { return rawData; }

	public char[] charData() { return charData; }

	public int type() { return type; }

	public Long length() { return length; }

	public Long frameId() { return frameId; }
}
