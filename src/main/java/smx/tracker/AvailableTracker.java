package smx.tracker;

/**
 * This class holds information about an available tracker.
 */
public class AvailableTracker {
	/* FARO model type */
	public static final int MODEL_FARO = 0;
	/* Vantage model type */
	public static final int MODEL_VANTAGE = 1;
	/* Vantage S model type */
	public static final int MODEL_VANTAGE_S = 2;

    /* Connection type wired */
    public static final int WIRED = 0;
    /* Connection type wifi */
    public static final int WIFI = 1;
	
	/* Tracker's serial number */
	private String serialNum;
	/* Tracker's IP address in a dot-decimal notation */
	private String ipAddress;
    /* Tracker's connection type wired or wifi */
    private int connectionType;
	/* Tracker's model type */
	private int modelType;
	
	/**
	 * No values are validated. The model type is meant to be one of the MODEL_ constants and the
	 * connection type WIRED or WIFI, but any int is stored as given, and the strings may be null.
	 */
	public AvailableTracker(String serialNum, String ipAddress, int connectionType, int modelType) {
		this.serialNum = serialNum;
		this.ipAddress = ipAddress;
        this.connectionType = connectionType;
		this.modelType = modelType;
	}
	
	/**
	 * This method returns this tracker's serial number
	 * @return the tracker's serial number
	 */
	public String getSerialNum() {
		return this.serialNum;
	}
	
	/**
	 * This method returns this tracker's IP address
	 * @return the constructor-assigned tracker's IP address.
	 */
	public String getIpAddress() {
		return this.ipAddress;
	}
	
	/**
	 * This method returns this tracker's connection type
	 * @return the tracker's connection type.
	 */
	public int getConnectionType() {
		return this.connectionType;
	}

	/**
	 * This method returns this tracker's model type
	 * @return the tracker's model type.
	 */
	public int getModelType() {
		// The value is returned as passed to the constructor, so it may lie outside the MODEL_
		// constants.
		return this.modelType;
	}
}
