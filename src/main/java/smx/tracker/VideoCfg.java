package smx.tracker;

import java.util.Objects;

/**
 * The set-up of the video: frame rate, image size and camera. The trackers send a set-up to the
 * tracker only when it differs from the last one, so it compares by value.
 */
public class VideoCfg {

	/**
	 * The four fields are set only in the constructor, so a set-up never changes after it is made
	 * and its hash stays stable.
	 */
	private int frameRate;
	private int imageWidth;
	private int imageHeight;
	private int cameraInUse;

	public VideoCfg(int frameRate, int imageWidth, int imageHeight, int cameraInUse) {
		this.frameRate = frameRate;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.cameraInUse = cameraInUse;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getCameraInUse() {
		return cameraInUse;
	}

	/**
	 * Equal to another VideoCfg with the same four values.
	 */
	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(o instanceof VideoCfg)) {
			return false;
		}
		VideoCfg cfg = (VideoCfg) o;
		return frameRate == cfg.frameRate && imageWidth == cfg.imageWidth
				&& imageHeight == cfg.imageHeight && cameraInUse == cfg.cameraInUse;
	}

	@Override
	public int hashCode() {
		// Built from the same four fields as equals, so equal set-ups give equal hashes.
		return Objects.hash(frameRate, imageWidth, imageHeight, cameraInUse);
	}
}
