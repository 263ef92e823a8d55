package smx.tracker;

/**
 * A record of target location data from the video stream.
 */
public class TargetVideoData {
}
