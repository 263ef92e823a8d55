package smx.tracker;

import java.net.NetworkInterface;

/**
  This class stores information about the tracker.
  
  Target Information is :
  	Serial Number , Tracker IP Address , Tracker IP Mask , Network Card IP Address, Network Card IP Mask 
  
  All the functions used are self explanatory.
 */
 
 /* This is now just a basic class that is extended by the different
  * tracker models which provides information read from the record.
  */
public class TrkInfo{
    // Serial Number of the Tracker
    private String 
    	srNum,
    // Ip address of the Tracker
    	ipAdd,
     // Ip mask of the Tracker
     	ipMask,
    // Ip address of the Ethernet card
    	nwCardIpAdd,
    // Ip mask of the Ethernet card
    	nwCardIpMask;

    // The ethernet card information.
    private NetworkInterface networkInterface;
    // The broadcast name of the tracker.
    private String broadCastName;
    //The packet string received from the tracker.
    private String recvPacket;

	// The type of packet received from the Tracker
	private int packetType;

	// The type of tracker
	private int modelType;
	
	//Connection type
	private int connectionType;
	
	//Packet types
	public static int NONE = 0;
	/**
	 * Legacy, Cypher wired and Cypher wifi are the three values toString names; any other packet
	 * type prints as "None".
	 */
	public static int LEGACY_PACKET = 1;
	public static int CYPHER_WIRED_PACKET = 2;
	public static int CYPHER_WIFI_PACKET = 3;
	
	//Reachable flags
	public static int REACHABLE_NONE = 0;
	/**
	 * These are the values stored by the reachability setters in VantageIonInfo, where 0 means no
	 * check has set a result yet.
	 */
	public static int REACHABLE_YES = 1;
	public static int REACHABLE_NO = 2;
    
    /**
	 * The constructor
	 * 	tSrlNum:Serial number of the tracker
	 * 	tIpAdd: IP Address of the tracker
	 * 	tIpMask: IP Mask of the tracker
	 * 	nwcAdd: NW card IP Address of the tracker
	 * 	nwcIpMask: NW card IP Mask of the tracker
	 */
	public TrkInfo(String tSrlNum, String tIpAdd, String  tIpMask
	, String nwcAdd, String nwcIpMask, NetworkInterface nwi,
	String bcName, String pkt, int packetType, int modelType, int connectionType){
	    // Every argument is stored as given, with no null or format check, so toString prints
	    // "null" for any string passed as null.
	    srNum = tSrlNum;
	    ipAdd = tIpAdd;
	    ipMask = tIpMask;
	    nwCardIpAdd = nwcAdd;
	    nwCardIpMask = nwcIpMask;
	    broadCastName = bcName;
	    recvPacket = pkt;
		this.packetType = packetType;
		this.modelType = modelType;
		this.connectionType = connectionType;
		this.networkInterface = nwi;
	}
	/**
	 * To update the values as per the scanner.
	 */
	public void setIpAdd(String newIpAdd){
		// The address setters let a later scan overwrite what the record gave; the serial number,
		// packet and type fields cannot be changed after construction.
		ipAdd = newIpAdd;
	}
	/**
	 * To update the values as per the scanner.
	 */
	public void setIpMask(String newIpMask){
		ipMask = newIpMask;
	}
	/**
	 * To update the values as per the scanner.
	 */
	public void setNetworkCardIpAdd(String newNetworkCardIpAdd){
		nwCardIpAdd = newNetworkCardIpAdd;
	}
	/**
	 * To update the values as per the scanner.
	 */
	public void setNetworkCardIpMask(String newNetworkCardIpMask){
		nwCardIpMask = newNetworkCardIpMask;
	}
	/**
	 * Gives serial number of the tracker
	 */
	public String getSrNum(){
	    return srNum;
	}
	/**
	 * Gives IP Address of the tracker
	 */
	public String getIpAdd(){
	    return ipAdd;
	}
	/**
	 * Gives IP Mask of the tracker
	 */	 
	public String getIpMask(){
	    return ipMask;
	}
	/**
	 * Gives network card IP Address of the tracker
	 */
	public String getNetworkCardIpAdd(){
	    return nwCardIpAdd;
	}
	/**
	 * Gives network card IP Mask of the tracker
	 */	 
	public String getNetworkCardIpMask(){
	    return nwCardIpMask;
	}

	/**
	 * This may be null when none was passed in, and nothing here checks it.
	 */
	public NetworkInterface getNetworkInterface(){
	    return this.networkInterface;
	}

	/**
	 * Gives the Broadcast Name of the Tracker.
	 */
	public String getBroadCastName(){
	    return broadCastName;
	}	
	
	/** Returns the packet received from the tracker.
	 */
	 
	public String getPacket(){
	    return recvPacket;
	}

	public int getPacketType(){
		return this.packetType;
	}

	public int getModelType(){
		return this.modelType;
	}
	
	public int getConnectionType()
	{
	    return this.connectionType;
	}
	
	@Override
	public String toString(){
		String pktType = "None";
		if(getPacketType() == LEGACY_PACKET){
			pktType = "Legacy";
		} else if(getPacketType() == CYPHER_WIRED_PACKET){
			pktType = "Cypher Wired";
		} else if(getPacketType() == CYPHER_WIFI_PACKET){
			pktType = "Cypher Wifi";
		}
		String modType = "None";
		// Model types 0, 1 and 2 map to names; any other value prints as "None".
		if(getModelType() == AvailableTracker.MODEL_FARO){
			modType = "FARO";
		} else if(getModelType() == AvailableTracker.MODEL_VANTAGE){
			modType = "Vantage";
		} else if(getModelType() == AvailableTracker.MODEL_VANTAGE_S){
			modType = "Vantage S";
		}
		String conType = "Wired";
		// Only connection type 1 counts as wifi; every other value, including unknown ones, prints
		// as "Wired".
		if(getConnectionType() == AvailableTracker.WIFI){
			conType = "Wifi";
		}
		
		// The output is comma separated, so a field that itself contains a comma makes the line
		// ambiguous to split.
		return getSrNum() + "," + getIpAdd() + "," + getIpMask() + "," + 
				getNetworkCardIpAdd() + "," + getNetworkCardIpMask() + "," + pktType + "," + modType + "," + conType;
	}
}
