package smx.tracker;

/**
 * This probe class is used by {@link ProbeAnalyzer} to update the currently
 * loaded probe information. When used as a parameter, the probe data should be
 * considered in the tracker's coordinate system, and default length units (in
 * mm). When used to return information, it should be retrieved under the same
 * coordinate system and results.
 * 
 * 
 */
public class Probe {

	/**
	 * This is a user editable name of the probe. The default when the probe is
	 * created is the physical characteristic name (the Original Name) of the
	 * probe.
	 */
	private String name;

	/**
	 * This is the physical characteristic name of the probe. When a probe is
	 * created originalName equals name.
	 */
	private String originalName;

	/**
	 * This is a user editable name of a probe's adapter. The default is the
	 * physical characteristic name (the Original Adapter Name) of the adapter
	 */
	private String adapterName;

	/**
	 * This is the physical characteristic name of the probe adapter. When a
	 * probe is created originalAdapterName equals adapterName.
	 */
	private String originalAdapterName;

	/**
	 * time probe was calibrated
	 */
	private double dateOfCalibration;

	/**
	 * diameter of the probe ball
	 */
	private double diameter;

	/**
	 * this is the location of the probe ball in the coordinate system.
	 */
	private double x, y, z;

	/**
	 * temp of the probe
	 */
	private double temp;

	/**
	 * one of the field flags in ProbeAnalyzer indicating the default type of
	 * probe.
	 */
	private int type;

	/**
	 * used to determine if the probe is being used.
	 */
	private int active;

	/**
	 * used to determine if the probe is compensated for temperature effects
	 */
	private int compensated;

	/**
	 * length of the reset direction
	 */
	private double length;

	/**
	 * Stored as 0 or nonzero like active and compensated; nothing here reads it back.
	 */
	private int factory;

	/**
	 * A standard probe
	 */
	public static final int STANDARD = 0;

	/**
	 * A custom probe
	 */
	public static final int CUSTOM = 1;

	/**
	 * This constructor creates a probe with the following defaults, it is not
	 * compensated, not active, not the factory probe, a custom probe type, the
	 * stylus tip coordinates are 0,0,0, temp equals 0, time of calibration
	 * equals 0, length equals -1, and the diameter is passed as a parameter, in
	 * tracker length units.
	 * 
	 * @param name
	 *            user editable name, assigned to originalName.
	 * @param adapterName
	 *            the probe can have user editable name, assigned to
	 *            originalAdapterName.
	 * @param diameter
	 *            of the probe ball.
	 */
	public Probe(String name, String adapterName, double diameter) {
		// Argument order follows the full constructor: x, y, z, date, temp, type, active, length,
		// compensated, factory.
		this(name, adapterName, diameter, 0, 0, 0, 0, 0, CUSTOM, 0, -1, 0, 0);
	}

	/**
	 * This constructor creates a probe with the following defaults, not
	 * compensated, not active, not the factory probe, a custom probe type, the
	 * stylus tip coordinates are 0,0,0, temp equals 0, time of calibration
	 * equals 0, and a diameter and length are passed as parameters.
	 * 
	 * @param name
	 *            user editable name, assigned to originalName.
	 * @param adapterName
	 *            the probe can have user editable name, assigned to
	 *            originalAdapterName.
	 * @param diameter
	 *            of the probe ball.
	 * @param length
	 *            of reset direction
	 */
	@Deprecated
	public Probe(String name, String adapterName, double diameter, double length) {
		this(name, adapterName, diameter, 0, 0, 0, 0, 0, CUSTOM, 0, length, 0,
				0);
	}

	/**
	 * Constructor
	 */
	Probe(String name, String adapterName, double diameter, double x, double y,
			double z, double dateOfCalibration, double temp, int type,
			int active, double length, int compensated, int factory) {
		// The original names always start equal to the given names; only the setters can later
		// make them differ.
		this.name = name;
		originalName = name;
		this.adapterName = adapterName;
		originalAdapterName = adapterName;
		this.diameter = diameter;
		this.x = x;
		this.y = y;
		this.z = z;
		this.dateOfCalibration = dateOfCalibration;
		this.temp = temp;
		this.type = type;
		this.active = active;
		this.length = length;
		this.compensated = compensated;
		this.factory = factory;
	}

	/**
	 * Copy Constructor
	 */
	Probe(Probe p) {
		this.name = p.name;
		this.originalName = p.originalName;
		this.adapterName = p.adapterName;
		this.originalAdapterName = p.originalAdapterName;
		this.diameter = p.diameter;
		this.x = p.x;
		this.y = p.y;
		this.z = p.z;
		this.dateOfCalibration = p.dateOfCalibration;
		this.temp = p.temp;
		this.type = p.type;
		this.active = p.active;
		this.length = p.length;
		this.compensated = p.compensated;
		this.factory = p.factory;
	}

	/**
	 * 
	 * @return the name of the probe.
	 */
	public String getName() {
		return name;
	}

	/**
	 * 
	 * @return the name of the probe's adapter.
	 */
	public String getAdapterName() {
		return adapterName;
	}

	/**
	 * 
	 * @return the time of calibration.
	 */
	public double getDateOfCalibration() {
		return dateOfCalibration;
	}

	/**
	 * 
	 * @return the diameter, must be length units compatible with the tracker.
	 */
	public double getDiameter() {
		return diameter;
	}

	/**
	 * 
	 * @return the X offset in tracker units.
	 */
	public double getX() {
		return x;
	}

	/**
	 * 
	 * @return the Y offset in tracker units.
	 */
	public double getY() {
		return y;
	}

	/**
	 * 
	 * @return the Z offset in tracker units.
	 */
	public double getZ() {
		return z;
	}

	/**
	 * 
	 * @return the temperature at initialization.
	 */
	public double getTemp() {
		return temp;
	}

	@Deprecated
	public double getLength() {
		return length;
	}

	/**
	 * The type should be {@link Probe#STANDARD} , or {@link Probe#CUSTOM}.
	 * 
	 * @return the probe type.
	 */
	public int type() {
		return type;
	}

	/**
	 * 
	 * @return the original name of the probe.
	 */
	String getOriginalName() {
		return originalName;
	}

	/**
	 * 
	 * @return the original name of the probe's adapter.
	 */
	String getOriginalAdapterName() {
		return originalAdapterName;
	}

	/**
	 * 
	 * @return true if the probe is active
	 */
	public boolean active() {
		// Any nonzero value counts as active, not only 1.
		if (active == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 
	 * @param name
	 *            of the probe
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 
	 * @param adapterName
	 *            of the probe adapter
	 */
	void setAdapterName(String adapterName) {
		this.adapterName = adapterName;
	}

	/**
	 * 
	 * @param diameter
	 *            , must be length units compatible with the tracker.
	 */
	public void setDiameter(double diameter) {
		this.diameter = diameter;
	}

	@Deprecated
	public void setLength(double length) {
		this.length = length;
	}

	/**
	 * 
	 * @param originalName
	 *            , physical characteristic name of the probe.
	 */
	void setOriginalName(String originalName) {
		this.originalName = originalName;
	}

	/**
	 * 
	 * @param originalAdapterName
	 *            , physical characteristic name of the probe adapter.
	 */
	void setOriginalAdapterName(String originalAdapterName) {
		this.originalAdapterName = originalAdapterName;
	}

	/**
	 * 
	 * @param active
	 *            that the probe is active
	 */
	void setActive(boolean active) {
		// Stored as 0 or 1 so it matches the int flag form that active() tests.
		if (active == false) {
			this.active = 0;
		} else {
			this.active = 1;
		}
	}

	/**
	 * 
	 * @param d
	 *            , must be length units compatible with the tracker.
	 */
	void setX(double d) {
		x = d;
	}

	/**
	 * 
	 * @param d
	 *            , must be length units compatible with the tracker.
	 */
	void setY(double d) {
		y = d;
	}

	/**
	 * 
	 * @param d
	 *            , must be length units compatible with the tracker.
	 */
	void setZ(double d) {
		z = d;
	}

	/**
	 * 
	 * @param temp
	 *            of the probe
	 */
	void setTemp(double temp) {
		this.temp = temp;
	}

	/**
	 * 
	 * @param dateOfCalibration
	 *            time the probe was calibrated
	 */
	void setDateOfCalibration(double dateOfCalibration) {
		this.dateOfCalibration = dateOfCalibration;
	}

	/**
	 * 
	 * @param compensated
	 *            , true if the is a compensated probe
	 */
	void setCompensated(boolean compensated) {
		// Stored as 0 or 1; compensated() treats any nonzero value as true.
		if (!compensated) {
			this.compensated = 0;
		} else {
			this.compensated = 1;
		}
	}

	/**
	 * 
	 * @return true of the probe is compensated
	 */
	public boolean compensated() {
		// Any nonzero value counts as compensated.
		if (this.compensated == 0) {
			return false;
		} else {
			return true;
		}
	}

}
