package smx.tracker;

import java.net.NetworkInterface;

/**********************************************************************************
 * 
 * This is a class to keep the Wifi model details. This is extended from the tracker information class. 
 */
public class VantageIonInfo extends TrkInfo{
	/** Mode information for the Wifi tracker. */
	public static final int NO_WIFI = 0, WIFI_ON = 1, WIFI_OFF = 2;
	
	
	/**
	 * Wifi Mode ON/OFF etc
	 */
	private int wifiMode = 0;

	/**
	 * The IP address of the Wifi Adapter.
	 */
	private String wifiIp = "";
	
	/**
	 * The SSID name of the wireless router.
	 */
	private String ssidName = "";
	
	/**
	 * Status whether the tracker is reachable in wired mode or not
	 */
	private int wiredReachable;
	
	/**
	 * Returning wired Reachable details
	 */
	private String wiredDetails;
	
	/**
	 * Returning wired Reachable Recommendation
	 */
	private String wiredRecommendation;
	
	/**
	 * Status whether the tracker is reachable in wifi mode or not
	 */
	private int wifiReachable;
	
	/**
	 * Returning wifi Reachable details
	 */
	private String wifiDetails;
	
	/**
	 * Returning wifi Reachable Recommendation
	 */
	private String wifiRecommendation;
	
	
	/**
	 * Constructor for the Wifi tracker type
	 * @param tSrlNum - Tracker Serial Number
	 * @param tIpAdd - Tracker IP address
	 * @param tIpMask - Tracker IP mask
	 * @param wifiMode - Wifi mode
	 * @param wifiIp - IP of the Wifi adapter in use
	 * @param ssid - SSID of the wireless network
	 */
	public VantageIonInfo(String tSrlNum, String tIpAdd, String  tIpMask, int wifiMode, String wifiIp, String ssid
	, String nwcAdd, String nwcIpMask, NetworkInterface nwi,
	String bcName, String pkt, int packetType, int modelType, int connectionType){
		// The wifi fields are set only after the base fields, and the parent constructor reads
		// none of them.
		super(tSrlNum, tIpAdd, tIpMask, nwcAdd, nwcIpMask, nwi, bcName, pkt, packetType, modelType, connectionType);
		// The constructor passes wifiMode through without range checking; the intended values are
		// NO_WIFI, WIFI_ON and WIFI_OFF.
		this.wifiMode = wifiMode;
		this.wifiIp = wifiIp;
		this.ssidName = ssid;
	}
	
	
	/**
	 * Sets the WIFI mode to ON or OFF or NO WIFI mode connection
	 * @param wifi - Wifi mode to set
	 */
	public void setWifiMode(int wifi){
		wifiMode = wifi;
	}

	/**
	 * Gets the information for the Wifi mode of the tracker either on/off
	 * @return 1 /2 Wifi On / Wifi Off
	 */
	public int getWifiMode(){
		return wifiMode;
	}
	
	/**
	 * Gets the information for the Wifi adapter that is currently in use for communication.
	 * @return Wifi ip of the adapter in use
	 */
	public String getWifiIp(){
		// This returns the string given as wifiIp, which starts as an empty string if never
		// set.
		return wifiIp;
	}
	
	/**
	 * Gets the name of the SSID wireless network name.
	 * @return the SSID of wireless router
	 */
	public String getSSIDName(){
		return this.ssidName;
	}
	
	/**
	 * This is to check whether wired mode is reachable or not
	 * @param reachable - Value which tells whether reachable or not
	 * 						0- None
	 * 						1- Reachable
	 * 						2 - Not Reachable
	 */
	public void setWiredReachable(int reachable){
		// Use the TrkInfo REACHABLE_ constants here; until a check sets one, the value stays 0,
		// which means none.
		wiredReachable = reachable;
	}
	/**
	 * To Update Wired reachable details for the non-reachable case
	 * @param wiredDetail - Wired reachable Detailed string
	 */
	public void setWiredReachableDetails(String wiredDetail){
		// The details and recommendation strings stay null until set, so callers should expect
		// null when no failure was recorded.
		wiredDetails = wiredDetail;
	}
	/**
	 * To update the wired reachable reachability
	 * @param wiredRecom - Recommendation for wired reachable
	 */
	public void setWiredReachableRecommendation(String wiredRecom){
		wiredRecommendation = wiredRecom;
	}
	/**
	 * To Return whether wired mode is reachable or not
	 * @return whether reachable or not
	 */
	public int isWiredReachable(){
		// This returns the int code rather than a boolean, despite the is prefix, so compare it
		// against REACHABLE_YES.
		return wiredReachable;
	}
	/**
	 * To return the reachability details for wired mode
	 * @return detail incase the tracker is not reachable
	 */
	public String getWiredReachableDetails(){
		return wiredDetails;
	}

	/**
	 * To Return the wired reachable recommendation.
	 * @return the string recommendation for wired reachability.
	 */
	public String getWiredReachableRecommendation(){
		return wiredRecommendation;
	}
	
	/**
	 * This is to check whether wifi mode is reachable or not
	 * @param reachable - Value which tells whether reachable or not
	 * 						0- None
	 * 						1- Reachable
	 * 						2 - Not Reachable
	 */
	public void setWifiReachable(int reachable){
		// The wifi reachability uses the same codes as the wired one and is kept separately, so
		// one path can be reachable and the other not.
		wifiReachable = reachable;
	}
	/**
	 * To Update wifi reachable details for the non-reachable case
	 * @param wifiDetail - Wifi reachable Detailed string
	 */
	public void setWifiReachableDetails(String wifiDetail){
		wifiDetails = wifiDetail;
	}
	/**
	 * To update the wifi reachable reachability
	 * @param wifiRecom - Recommendation for wifi reachable
	 */
	public void setWifiReachableRecommendation(String wifiRecom){
		wifiRecommendation = wifiRecom;
	}
	/**
	 * To Return whether wifi mode is reachable or not
	 * @return whether reachable or not
	 */
	public int isWifiReachable(){
		return wifiReachable;
	}
	/**
	 * To return the reachability details for wifi mode
	 * @return detail incase the tracker is not reachable
	 */
	public String getWifiReachableDetails(){
		return wifiDetails;
	}

	/**
	 * To Return the wifi reachable recommendation.
	 * @return the string recommendation for wifi reachability.
	 */
	public String getWifiReachableRecommendation(){
		return wifiRecommendation;
	}

	
}
