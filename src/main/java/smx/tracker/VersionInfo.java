/*
 * Holds a four-part version number and its release designator. The constructor stores each value
 * as given and the accessors return them unchanged. Nothing here parses, validates, orders or
 * compares versions, and the designator may be null.
 */
package smx.tracker;

/**
 * A version number, major.minor.maintenance.build, with a release designator such as
 * "vRelease".
 */
public class VersionInfo {

	private int major;
	private int minor;
	private int maintenance;
	private int build;
	private String designator;

	public VersionInfo(int major, int minor, int maintenance, int build, String designator) {
		this.major = major;
		this.minor = minor;
		this.maintenance = maintenance;
		this.build = build;
		this.designator = designator;
	}

	public int major() { return major; }

	public int minor() { return minor; }

	public int maintenance() { return maintenance; }

	public int build() { return build; }

	public String designator() { return designator; }
}
