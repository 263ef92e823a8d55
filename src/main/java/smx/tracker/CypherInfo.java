/*
 * Holds a tracker's network and wireless settings on top of the fields of TrkInfo. The constructor
 * hands identity, firmware and connection fields to the TrkInfo constructor and keeps the address
 * mode, DHCP, SSID, Wi-Fi and Ethernet state here. Only the address mode, DHCP server, access
 * point and ad hoc SSID values have setters; the others are fixed at construction, and the
 * reachability fields are filled in afterwards through their own setters.
 */
package smx.tracker;

import java.net.NetworkInterface;

/**
 * This Class extends <code>TrkInfo</code> by adding the Accessors and Mutators of
 * wireless Ad Hoc , SSID and WAP configuration.
 * 
 */
public class CypherInfo extends TrkInfo {

	/**
	 * Starts at 0, which matches neither STATIC nor DHCP; the constructor and setStaticDynamicInfo
	 * store any int without checking it.
	 */
	private int wiredStaticDynamic = 0;
	/** Static address type */
	public static final int STATIC = 1;
	/** DHCP client type */
	public static final int DHCP = 2;
	private boolean dhcpServer = false;
	private String adhcSSID = "";
	private boolean wifiAccessPoint = false;
	private int brodcastType = 1;
	private boolean wifiCard = false;
	private String trkSSIDName = "";
	private boolean wifiState = false;
	private String trkType = "";
	private boolean ethernetState = false;
	private boolean support = false; //indicates Tracker software version supports this feature.
	private boolean sessionsAvailable = true;
	private int serialType = 0;
	/**
	 * Both the details and the recommendation stay null until setReachableDetails and
	 * setReachableRecommendation are called.
	 */
	private String details;
	private String recommendation;
	/**
	 * Reachability code, which keeps REACHABLE_NONE until setReachable replaces it.
	 */
	private int reachable = REACHABLE_NONE;
	
	public CypherInfo(String serialNum, String ipAddress,
			String macAddress, int wiredStaticDynamic, boolean dhcpServer, String adhcSSID, 
			boolean wifiAccessPoint, String trkName, String trkFileVersion, 
			NetworkInterface nic, String omx, String cpld, String trkSSIDName, 
			boolean wifiState, String trkType, boolean ethernetState, boolean support, 
			boolean sessionsAvailable, int modelType, int connectionType, int wifiChannel, int serialType) {
		// TrkInfo receives the identity, version, interface, model and connection fields; the
		// remaining arguments are stored in this class.
		super(serialNum, ipAddress, macAddress, trkName, 
				  trkFileVersion, nic, omx, cpld, modelType, connectionType, wifiChannel);
		
		this.wiredStaticDynamic = wiredStaticDynamic;
		this.dhcpServer = dhcpServer;
		this.adhcSSID = adhcSSID;
		this.wifiAccessPoint = wifiAccessPoint;
		// brodcastType and wifiCard have no constructor parameter and no setter, so every instance
		// reports 1 and false.
		this.brodcastType = 1;
		this.wifiCard = false;
		this.trkSSIDName = trkSSIDName;
		this.wifiState = wifiState;
		this.trkType = trkType;
		this.ethernetState = ethernetState;
		this.support = support;
		this.sessionsAvailable = sessionsAvailable;
		this.serialType = serialType;
	}
	
	public void setStaticDynamicInfo(int wiredStaticDynamic) {
		this.wiredStaticDynamic = wiredStaticDynamic;
	}
	public void setDHCPServer(boolean dhcpServer) {
		this.dhcpServer = dhcpServer;
	}
	public void setWifiAccessPoint(boolean wifiAccessPoint) {
		this.wifiAccessPoint = wifiAccessPoint;
	}
	public void setADHCSSID(String adhcSSID) {
		this.adhcSSID = adhcSSID;
	}
	
	public int getStaticDynamicInfo() {
		return this.wiredStaticDynamic;
	}
	public boolean getDHCPServer() {
		return this.dhcpServer;
	}
	public boolean getWifiAccessPoint() {
		return this.wifiAccessPoint;
	}
	public String getADHCSSID() {
		return this.adhcSSID;
	}
	public int getBrodcastType() {
		return this.brodcastType;
	}
	public boolean isWifiCard() {
		return this.wifiCard;
	}
	public String getTrkSSID() {
		return this.trkSSIDName;
	}
	public boolean isTrkWifiOn() {
		return this.wifiState;
	}
	public String getTrkType() {
		return this.trkType;
	}
	public boolean isEthernetOn() {
		return this.ethernetState;
	}
	public boolean supportsWifiSSIDInfo() {
		return this.support;
	}
	public boolean sessionsAvailable() {
		return this.sessionsAvailable;
	}
	public int getSerialType() {
		return this.serialType;
	}
	
	public void setReachable(int reachable) {
		this.reachable = reachable;
	}
	
	public void setReachableDetails(String details) {
		this.details = details;
	}
	
	public void setReachableRecommendation(String recommendation) {
		this.recommendation = recommendation;
	}
	
	/**
	 * Returns the stored int code as set by setReachable, not a boolean.
	 */
	public int isReachable() {
		return this.reachable;
	}
	
	public String getReachableDetails() {
		return this.details;
	}
	
	public String getReachableRecommendation() {
		return this.recommendation;
	}
}
