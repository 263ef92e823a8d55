/*
 * Works out whether each discovered tracker can be reached from this PC and, when it cannot,
 * writes a reason and a suggested action back onto the tracker object. checkIfTrackersReachable
 * drives the process. It first pings every Wi-Fi address in parallel and records the answers per
 * serial number in wifiPingedIpsList. It then starts one daemon thread for each tracker not
 * already marked NO and waits on a latch until all of them finish. Each thread dispatches on
 * tracker type to Cypher or Vantage ION checks, which combine flags reported by the tracker,
 * InetAddress.isReachable pings and octet-by-octet subnet comparison against the PC's network
 * cards. The Wi-Fi checks read the ping results, so the ping pass must run before them; each
 * result is stored on the tracker as the enum ordinal plus two strings.
 */
package smx.tracker;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Determines if cypher is reachable and what are the possible reachable instructions for the customer or tech.
 */
public class TrackerReachable 
{
	/**
	 * Discovered trackers; both passes iterate over them, and each tracker's reachability fields
	 * are written back in place.
	 */
	private Vector<TrkInfo> trksFoundList = null;
	/**
	 * The PC's network cards, searched when the tracker is not in the subnet of the card recorded
	 * on the tracker itself.
	 */
	private Vector<NetworkCardInfo> nicAddrsList = null;
	/**
	 * Optional; logLine writes to it only when it is non-null.
	 */
	private PrintWriter debugWriter = null;
	/**
	 * Seconds checkIfAnyWifiIpIsPingable waits on its latch before reading ping results.
	 */
	private int TIMEOUT = 1;
	/**
	 * Milliseconds passed to InetAddress.isReachable for each ping.
	 */
	private int PING_TIMEOUT = 1000;
	/**
	 * Keyed by tracker serial number, not by IP; true when that tracker's Wi-Fi address answered a
	 * ping. Both Wi-Fi checks read it with auto-unboxing, so a serial missing from it would throw
	 * NullPointerException there.
	 */
	HashMap<String, Boolean> wifiPingedIpsList = new HashMap<String,Boolean>();
	
	/**
	 * Placeholder used for details and recommendation when nothing applies.
	 */
	String notApplicable ="N/A";		
	 /**
     * Constructor for TrackerReachable
     */
	public TrackerReachable(Vector<TrkInfo> trksFoundList,Vector<NetworkCardInfo> nicAddrsList,PrintWriter debugWriter)
	{
		// The lists are kept by reference, so updates this class makes to the trackers are visible
		// to the caller.
		this.trksFoundList = trksFoundList;
		this.nicAddrsList = nicAddrsList;
		this.debugWriter = debugWriter;
	}
	/**
     * Returns state and reason if tracker can accept packets from PC
     * @throws Exception on trk exception
     */
	protected ReachableInfo checkIfTrackerReachable(TrkInfo trkInfo) throws Exception{
		// Results are written onto the tracker as the state's ordinal plus details and
		// recommendation strings; the method returns null on every path, so callers must read the
		// tracker fields instead.
		ReachableInfo reachable = null;
		if (trkInfo instanceof CypherInfo) {
			reachable = getCypherReachableDetails(trkInfo, trksFoundList, "",
					null, this.nicAddrsList, false);

			CypherInfo cypherInfo = (CypherInfo) trkInfo;
			cypherInfo.setReachable(reachable.getReachableState().ordinal());
			cypherInfo.setReachableDetails(reachable.getDetails());
			cypherInfo
					.setReachableRecommendation(reachable.getRecommendation());

		} else {
			// Any tracker that is not a CypherInfo is cast to VantageIonInfo; slot 0 of the array
			// is the wired result and slot 1 the Wi-Fi result.
			ReachableInfo[] reachable_array = getVantageIONReachableDetails(
					trkInfo, trksFoundList, "", null, this.nicAddrsList);

			VantageIonInfo vantageIonInfo = (VantageIonInfo) trkInfo;
			vantageIonInfo.setWiredReachable(reachable_array[0]
					.getReachableState().ordinal());
			vantageIonInfo.setWiredReachableDetails(reachable_array[0]
					.getDetails());
			vantageIonInfo.setWiredReachableRecommendation(reachable_array[0]
					.getRecommendation());

			// model type 1: Wifi capable tracker
			if (vantageIonInfo.getModelType() == 1) {
				// Slot 1 is filled only for model type 1, so it is read only under the same
				// model-type test used when the array was built.
				vantageIonInfo.setWifiReachable(reachable_array[1]
						.getReachableState().ordinal());
				vantageIonInfo.setWifiReachableDetails(reachable_array[1]
						.getDetails());
				vantageIonInfo
						.setWifiReachableRecommendation(reachable_array[1]
								.getRecommendation());
			}
		}
		return null;
	}
		
	/**
	 * Wi-Fi packets pass session, Wi-Fi capability and Wi-Fi-on gates (only when the tracker
	 * reports SSID info) before the subnet and ping check. Wired packets pass session and Ethernet
	 * gates, then either a DHCP ping check or the generic wired check. Returns null when the
	 * tracker is not a CypherInfo or its packet type is neither of the two.
	 */
	private ReachableInfo getCypherReachableDetails(TrkInfo trkInfo, Vector<TrkInfo> trkList, String localMask,
	Object[] additionalParams, Vector<NetworkCardInfo>trkNic,boolean correct) throws Exception{
		ReachableInfo cypherReachable = null;
		if (trkInfo instanceof CypherInfo)
		{
			CypherInfo cypherinfo = (CypherInfo) trkInfo;
			if (cypherinfo.getPacketType()==CypherInfo.CYPHER_WIFI_PACKET) 
			{
					// Stays empty when the tracker reports no SSID info; the Wi-Fi check then
					// builds an SSID hint from the serial number instead.
					String ssidName = ""; 
					if (cypherinfo.supportsWifiSSIDInfo()) {
						// Check if cypher session is available
						if (!cypherinfo.sessionsAvailable()) {
							return new ReachableInfo(REACHABLE_STATE.NO,
									"Out of sessions",
									"Reboot tracker and try to connect");
						}
						;

						// check if tracker supports Wifi
						int serialType = cypherinfo.getSerialType()
								& 1;
						// Bit 0 of the serial type marks Wi-Fi capability: for example, serial
						// type 6 gives 0 and is rejected, while 7 gives 1 and passes.
						if (serialType == 0) {
							return new ReachableInfo(REACHABLE_STATE.NO,
									"Tracker is not Wifi capable",
									"Cannot use  tracker in Wifi mode");
						}

						ssidName = cypherinfo.getTrkSSID();

						// check if Tracker Wifi ON
						if (!cypherinfo.isTrkWifiOn()) {
							return new ReachableInfo(REACHABLE_STATE.NO,
									"Tracker Wifi is off",
									"Turn tracker Wifi on and connect to SSID "
											+ ssidName);
						}
					}
				// Reached either when all gates pass or when the tracker reports no SSID info; in
				// both cases the verdict still depends on the subnet comparison and the earlier
				// Wi-Fi ping.
				cypherReachable = getCypherWifiReachableDetails(true, cypherinfo,trkNic, ssidName);
			}
			
			//check if wired packet
			if (cypherinfo.getPacketType()==CypherInfo.CYPHER_WIRED_PACKET) 
			{
                // These gates apply only to trackers that report SSID info; other trackers go
                // straight to the address checks.
                if (cypherinfo.supportsWifiSSIDInfo())
                {
                    // When wifi tracker is in wired mode
                    // Check if cypher session is available
                    if (!cypherinfo.sessionsAvailable()) 
                    {
                    		return new ReachableInfo(REACHABLE_STATE.NO,"Out of sessions", "Reboot tracker and try to connect");
                    }
                    
                    //check if tracker has Ethernet cable
                    if (!cypherinfo.isEthernetOn()) 
                    {
                    		return new ReachableInfo(REACHABLE_STATE.NO,"No Ethernet Cable","Connect ethernet cable from tracker to PC");
                    }
                }
                
                // configuration 2: DHCP
         		if (cypherinfo.getStaticDynamicInfo()==2)
        		{
        			String ipAdd = cypherinfo.getIpAdd();
        			if(ipAdd.equals("None") || ipAdd.equals("0.0.0.0"))
        				return new ReachableInfo(REACHABLE_STATE.NO,"DHCP IP address not available","Tracker is in DHCP mode. Reconfigure tracker to a Static IP address or plug tracker ethernet cable into DHCP server network and connect the computer to the same network.");
        			else if (sendPingRequest(cypherinfo.getIpAdd()))
        				return new ReachableInfo(REACHABLE_STATE.YES,"Tracker can be connected in wired mode (DHCP)",notApplicable);
    				else
    					return new ReachableInfo(REACHABLE_STATE.NO,"Tracker is in DHCP mode but connot be reached","Plug tracker ethernet cable into DHCP server network and connect the computer to the same network.");
        		}
                else cypherReachable = getWiredReachableDetails(cypherinfo,trkNic);
            }

		}
		return cypherReachable;
	}
	
	/**
	 * YES needs two things: the tracker address must be in the subnet of the card recorded on the
	 * tracker, and its Wi-Fi address must have answered in the earlier ping pass. Every other
	 * outcome is NO with a connect-to-SSID recommendation.
	 */
	private ReachableInfo getCypherWifiReachableDetails(boolean b,TrkInfo cypherinfo, Vector<NetworkCardInfo> trkNic,String ssidName)
	{
		String details =  notApplicable;
		String action =  notApplicable;
		REACHABLE_STATE state = null; 		
		boolean isValidIpAddress = checkIfIPaddressAreWithinSameSubnet(cypherinfo);
		if (isValidIpAddress) {
			state = REACHABLE_STATE.YES;
			details = "Tracker can be reached in Wifi mode";
		} else {
			state = REACHABLE_STATE.NO;
			Object[] obj = checkIfTrkCanBeReachedFromAnotherNIC(
					cypherinfo, trkNic);
			boolean isValidIPAddressFound = ((Boolean) obj[0]).booleanValue();
			if (isValidIPAddressFound) {
				details = "Computer not connected to tracker SSID";
				// When no SSID is known, the hint uses the last characters of the serial number,
				// and only for Wi-Fi packets; otherwise the action stays N/A.
				if (ssidName.equals(""))
				{
					if (cypherinfo.getPacketType() == TrkInfo.CYPHER_WIFI_PACKET) 
					{
						String ssid = getSSIDNameFromSrNum(cypherinfo);
						action = "Connect to tracker SSID ending with serial number " + ssid;			
					}
				}
				else action = "Connect to tracker SSID \"" + ssidName + "\"";
			} else {
				state = REACHABLE_STATE.NO;
				details = "Computer not connected to tracker SSID";
				if (ssidName.equals(""))
				{
					if (cypherinfo.getPacketType() == TrkInfo.CYPHER_WIFI_PACKET) 
					{
						String ssid = getSSIDNameFromSrNum(cypherinfo);
						action = "Connect to tracker SSID ending with serial number " + ssid;			
					}
				}
				else action = "Connect to tracker SSID \"" + ssidName + "\"";
			}
		}
		
		// Overrides the subnet result: a tracker whose Wi-Fi address did not answer is NO even
		// when its subnet matched. Because the lookup unboxes, the ping pass must already have
		// stored this serial.
		if (!wifiPingedIpsList.get(cypherinfo.getSrNum()))
		{
			details = "Computer not connected to tracker SSID";
			state = REACHABLE_STATE.NO;
			// With an empty SSID this first yields the prefix with nothing after it; for Wi-Fi
			// packets it is then replaced by the serial-number hint.
			action = "Connect to tracker SSID " + ssidName;
			if (ssidName.equals(""))
			{
				if (cypherinfo.getPacketType() == TrkInfo.CYPHER_WIFI_PACKET) 
				{
					String ssid = getSSIDNameFromSrNum(cypherinfo);
					action = "Connect to tracker SSID ending with serial number " + ssid;			
				}
			}
		}
	     return new ReachableInfo(state,details, action);      
	}
	
	
	/**
	 * The wired check always runs and the Wi-Fi check only for model type 1, which leaves slot 1
	 * null otherwise; both slots stay null when the tracker is not a VantageIonInfo.
	 */
	private ReachableInfo[] getVantageIONReachableDetails(TrkInfo trkInfo, Vector<TrkInfo> trkList, String localMask,
			Object[] additionalParams, Vector<NetworkCardInfo>trkNic) throws Exception{
		ReachableInfo[] retArray = new ReachableInfo[2];
		if (trkInfo instanceof VantageIonInfo)
		{
			VantageIonInfo ionInfo = (VantageIonInfo) trkInfo;
			retArray[0] = getWiredReachableDetails(ionInfo,trkNic);
			if (ionInfo.getModelType()==1)
			{
				retArray[1] = getVantageIONWifiReachableDetails(true,ionInfo,trkNic,ionInfo.getSSIDName());
			}
		}
		return retArray;
	}
	
	/**
	 * Mode 0 gives NONE with N/A text and mode 2 gives NO with a turn-Wi-Fi-on action. Any other
	 * mode compares the Wi-Fi address and tracker mask with the recorded card, then applies the
	 * same ping override as the Cypher path.
	 */
	private ReachableInfo getVantageIONWifiReachableDetails(boolean b,TrkInfo trkInfo, Vector<NetworkCardInfo> trkNic,String ssidName) throws Exception{
		String details =  notApplicable;
		String action =  notApplicable;
		REACHABLE_STATE state = null; 
		VantageIonInfo ionInfo = (VantageIonInfo) trkInfo;
		int wifiMode = ionInfo.getWifiMode();
		// wifi mode 0: no Wifi, 2: Wifi off
		if (wifiMode==0)
		{
			return new ReachableInfo(REACHABLE_STATE.NONE,details,action);		
		}
		else if (wifiMode==2)
		{
			return new ReachableInfo(REACHABLE_STATE.NO,"Wifi is OFF","Turn Wifi On");		
		}
		else
		{
			boolean isValidIpAddress = checkIfIPaddressAreWithinSameSubnet(ionInfo.getWifiIp(),ionInfo.getIpMask(),ionInfo.getNetworkCardIpAdd(),ionInfo.getNetworkCardIpMask());
			if (isValidIpAddress)
			{
				state = REACHABLE_STATE.YES;
				details = "Tracker can be reached in Wifi mode";
			}
			else
			{
				state = REACHABLE_STATE.NO;
				Object[] obj = checkIfTrkCanBeReachedFromAnotherNIC(ionInfo.getWifiIp(),ionInfo.getIpMask(),ionInfo,trkNic);
				boolean isValidIPAddressFound = ((Boolean) obj[0]).booleanValue();
				if (isValidIPAddressFound)
				{
					details = "Computer not connected to tracker SSID";
					action = "Connect to tracker SSID " + ssidName;	
				}
				else 
				{
					details = "Computer not connected to tracker SSID";
					action = "Connect to tracker SSID " + ssidName;
				}
			}
			// NO unless the Wi-Fi address answered in the ping pass; the details string here ends
			// with a space, unlike the Cypher one.
			if(!wifiPingedIpsList.get(trkInfo.getSrNum()))
			{
				state = REACHABLE_STATE.NO;
				details = "Computer not connected to tracker SSID ";
				action = "Connect to tracker SSID " + ssidName;
			}
		}
		return new ReachableInfo(state,details, action);
	}
				
	/**
	 * Finds the first PC card, other than the one recorded on the tracker, whose subnet contains
	 * the given tracker address and mask. Returns {found, index}; index is 0 when nothing matched,
	 * so read it only together with the flag.
	 */
	private Object[] checkIfTrkCanBeReachedFromAnotherNIC(String trkIP,String trkMask, TrkInfo trkInfo, Vector nicAddressList)
	{
		boolean isValidIPAddress = false;
		int nicIndex = 0;
		int size = nicAddressList.size();
		if (size==0)
			return new Object[]{new Boolean(isValidIPAddress),new Integer(nicIndex)};

		for (int nic = 0; nic < size; nic++) 
		{
			NetworkCardInfo nicInfo = (NetworkCardInfo) nicAddressList.get(nic);
			String pcIP = nicInfo.getIPAddress().getHostAddress();
			String pcMask = nicInfo.getSubNet();
			// A card is skipped only when both its address and its mask equal the recorded card; a
			// card with the same address but another mask is still tried.
			if (!pcIP.equals(trkInfo.getNetworkCardIpAdd()) || !pcMask.equals(trkInfo.getNetworkCardIpMask()))
			{
				isValidIPAddress = checkIfIPaddressAreWithinSameSubnet(trkIP,trkMask,pcIP,pcMask);
				if (isValidIPAddress) {
					nicInfo.getNetworkInterface();
					nicIndex = nic;
					break;
				}		
			}
		}
		return new Object[]{new Boolean(isValidIPAddress),new Integer(nicIndex)};		
	}

	/**
	 * A successful ping gives YES with N/A text. Otherwise a subnet match with the recorded card
	 * is still YES, another matching card yields a cable hint naming that card, and no match at
	 * all yields a subnet-change hint.
	 */
	private ReachableInfo getWiredReachableDetails(TrkInfo trkInfo,Vector<NetworkCardInfo> trkNicList)
	{
		String details =  notApplicable;
		String action =  notApplicable;
		REACHABLE_STATE state = null;
		if (sendPingRequest(trkInfo.getIpAdd())) {
			state = REACHABLE_STATE.YES;
		} else{
			// Runs only after the ping failed, so YES here means the addresses are compatible, not
			// that the tracker answered.
			boolean isValidIpAddress = checkIfIPaddressAreWithinSameSubnet(trkInfo);
			if (isValidIpAddress) {
				state = REACHABLE_STATE.YES;
				details = "Tracker can be reached in wired mode";
			} else {
				state = REACHABLE_STATE.NO;
				Object[] obj = checkIfTrkCanBeReachedFromAnotherNIC(
						trkInfo, trkNicList);
				boolean isValidIPAddressFound = ((Boolean) obj[0]).booleanValue();
				if (isValidIPAddressFound) {
					details = "Not connected to PC";
					// obj[2] exists only in the three-element return of the TrkInfo overload; this
					// branch runs only when a card matched, which means the loop ran and that form
					// was returned.
					action = "Connect ethernet cable from tracker to PC network card \"" + (String) obj[2] + "\"";
				} else {
					state = REACHABLE_STATE.NO;
					details = "PC network card IP address not in the same subnet tracker IP address";
					action  = "Change the PC network IP address to be in the same subnet of tracker IP address or vice versa.";
					
					// Tracker on the 128.128.128.x subnet: suggest a PC address that does not clash with it
					String trackerIP = trkInfo.getIpAdd();
					if (trackerIP.startsWith("128.128.128."))
					{
						if (trackerIP.equals("128.128.128.10"))
							action  = "Set the PC network card IP address to 128.128.128.11";
						else
							action  = "Set the PC network card IP address to 128.128.128.10";
					}
					
				}
			}
		}
		return new ReachableInfo(state,details, action);
	}
			
	/**
	 * Compares the tracker with the card recorded on the tracker itself.
	 */
	private boolean checkIfIPaddressAreWithinSameSubnet(TrkInfo trkinfo)
	{
		return checkIfIPaddressAreWithinSameSubnet(trkinfo, trkinfo.getNetworkCardIpAdd(),trkinfo.getNetworkCardIpMask());
	}

	/**
	 * A Vantage ION in Wi-Fi mode 1 is compared by its Wi-Fi address and other trackers by their
	 * main address. A Cypher whose address or mask is "None" is never in the subnet. The mask is
	 * always the tracker's main mask.
	 */
	private static boolean checkIfIPaddressAreWithinSameSubnet(TrkInfo trkinfo, String pcip, String pcmask)
	{
		String  trkip = trkinfo.getIpAdd();
		String  trkMask = trkinfo.getIpMask();
		if (trkinfo instanceof VantageIonInfo)
		{
			int wifiMode = ((VantageIonInfo)trkinfo).getWifiMode();
			// wifi mode 1: Wifi IP address in use
			if (wifiMode==1)
				trkip = ((VantageIonInfo)trkinfo).getWifiIp();
		}
		else if (trkinfo instanceof CypherInfo)
		{
			if (trkip.equalsIgnoreCase("None") || trkMask.equalsIgnoreCase("None"))
				return false;
		}
		return checkIfIPaddressAreWithinSameSubnet(trkip,trkinfo.getIpMask(),pcip,pcmask);
	}
		
	/**
	 * Same card search as the string overload, but returns {found, index, display name} for a
	 * non-empty list and only {found, index} for an empty one, so element 2 may be read only after
	 * found is true.
	 */
	private Object[] checkIfTrkCanBeReachedFromAnotherNIC(TrkInfo trkInfo, Vector nicAddressList)
	{
		boolean isValidIPAddress = false;
		int nicIndex = 0;
		String nicName = "";
		int size = nicAddressList.size();
		if (size==0)
			return new Object[]{new Boolean(isValidIPAddress),new Integer(nicIndex)};

		for (int nic = 0; nic < size; nic++) 
		{
			NetworkCardInfo nicInfo = (NetworkCardInfo) nicAddressList.get(nic);
			String pcIP = nicInfo.getIPAddress().getHostAddress();
			String pcMask = nicInfo.getSubNet();
			if (!pcIP.equals(trkInfo.getNetworkCardIpAdd()) || !pcMask.equals(trkInfo.getNetworkCardIpMask()))
			{
				isValidIPAddress = checkIfIPaddressAreWithinSameSubnet(trkInfo,pcIP,pcMask);
				if (isValidIPAddress) {
					nicName = nicInfo.getNetworkInterface().getDisplayName();
					nicIndex = nic;
					break;
				}		
			}
		}
		return new Object[]{new Boolean(isValidIPAddress),new Integer(nicIndex),new String(nicName)};		
	}
	
	/**
	 * Result of one check: a state plus the details and recommendation strings that are copied
	 * onto the tracker.
	 */
	class ReachableInfo
	{
		REACHABLE_STATE  state;
		String details;
		String recommendation;
		ReachableInfo(REACHABLE_STATE state,String details, String recommendation)
		{
			this.state = state;
			this.details = details;
			this.recommendation = recommendation;
		}
				
		public REACHABLE_STATE getReachableState()
		{
			return state;
		}
		
		public String getDetails()
		{
			return details;
		}
		
		public String getRecommendation()
		{
			return recommendation;
		}
	}
	
	/**
	 * Stored on trackers as ordinal() ints (NONE 0, YES 1, NO 2) and compared that way when
	 * filtering, so reordering the constants changes the meaning of stored values.
	 */
	enum REACHABLE_STATE {
		NONE,YES,NO;
	}
		
	/**
	 * Looks for another tracker with a different serial number but the same main IP, skipping
	 * Wi-Fi addresses (Vantage ION Wi-Fi mode 1, Cypher Wi-Fi packets); the scan stops at the
	 * first match. Returns NO with a duplicate-IP message, or YES with N/A text.
	 */
	private ReachableInfo checkIfTrackersHaveSameIP(TrkInfo trkInfo, Vector<TrkInfo> trkList)
	{			
		boolean anotherTrkMatchesIP = false;
		int size = trkList.size();
		String curTrkSrNum = "";
		String curTrkIP = "";
		if (trkInfo instanceof VantageIonInfo)
		{
			 curTrkSrNum = ((VantageIonInfo)trkInfo).getSrNum();
			 curTrkIP = ((VantageIonInfo)trkInfo).getIpAdd();
		}
		if (trkInfo instanceof CypherInfo) 
		{	
			curTrkSrNum = ((CypherInfo)trkInfo).getSrNum();
			curTrkIP = ((CypherInfo)trkInfo).getIpAdd();
		}
		//check if another tracker has the same IP address
		for (int index = 0; index < size && anotherTrkMatchesIP == false ; index++) 
		{
			TrkInfo tmpinfo = trkList.get(new Integer(index));
			String tmpTrkSrNum = "";
			String tmpTrkIP = "";
			
			//Ignore Wifi IP address
			if (tmpinfo instanceof VantageIonInfo)
	        {
				if (((VantageIonInfo)tmpinfo).getWifiMode()==1)
					continue;
				tmpTrkSrNum = ((VantageIonInfo)tmpinfo).getSrNum();
				tmpTrkIP = ((VantageIonInfo)tmpinfo).getIpAdd();
	        }
			if (tmpinfo instanceof CypherInfo) 
			{	
				if (((CypherInfo)tmpinfo).getPacketType()== TrkInfo.CYPHER_WIFI_PACKET)
					continue;
				tmpTrkSrNum =  ((CypherInfo)tmpinfo).getSrNum();
				tmpTrkIP = ((CypherInfo)tmpinfo).getIpAdd();
			}
			// The serial test excludes the tracker itself, which is also in the list.
			if (!curTrkSrNum.equals(tmpTrkSrNum) && curTrkIP.equals(tmpTrkIP))
				anotherTrkMatchesIP = true;
		}

		REACHABLE_STATE 	state = (anotherTrkMatchesIP)?REACHABLE_STATE.NO:REACHABLE_STATE.YES;
		String details = (anotherTrkMatchesIP)?"Duplicate IP":notApplicable;
		String action = (anotherTrkMatchesIP)?"Resolve IP Conflict":notApplicable;
		return new ReachableInfo(state, details, action);
	}
		
	 /**
     * Generic utility function that takes IP address, subnet mask and returns true if IP address are within same subnet
     * Returns false if the tracker IP address or mask is "None"
     * @return boolean IP addresses are within same subnet or not
     */	
	public static boolean  checkIfIPaddressAreWithinSameSubnet(String trkIP, String trkMask, String pcIP, String pcMask)
	{

        // Only the tracker side is checked for "None", without regard to case; every other octet
        // must parse as a decimal integer, or Integer.parseInt throws NumberFormatException.
        boolean sameSubNet = true;        
        if (trkIP.equalsIgnoreCase("None") || trkMask.equalsIgnoreCase("None"))
            return false;

        String[] IPTbl = trkIP.split("\\.");
        String[] IPTbl2 = pcIP.split("\\.");  // 192.168.0.1
        String[] MaskTbl = trkMask.split("\\.");  // 255.255.255.0
        String[] MaskTbl2 = pcMask.split("\\.");  // 255.255.255.0
        
        // The loop length follows the tracker address's octet count, so the PC address and both
        // masks need at least as many parts or indexing fails.
        int[]  netIP = new int[IPTbl.length];  // 192.168.0.0
        int[]  netIP2 = new int[IPTbl.length];  // 192.168.0.0
        String networkip = "";
        String networkip2 = "";
        for (int i = 0; i < netIP.length; i++) {
            //##########################################################
            // Calculates:
            //  192.168.0.1
            //  255.255.255.0
            // ===============
            //  192.168.0.0
            //##########################################################
            netIP[i] = Integer.parseInt(IPTbl[i]) & Integer.parseInt(MaskTbl[i]);
            netIP2[i] = Integer.parseInt(IPTbl2[i]) & Integer.parseInt(MaskTbl2[i]);
            
            networkip = networkip + netIP[i];
            networkip2 = networkip2 + netIP2[i];
            if (i < 3) {
                networkip = networkip + ".";
                networkip2 = networkip2 + ".";
            }  
        }
        // all octets of the network addresses are compared
        for (int j=0; j<netIP.length; j++) {
            if (netIP[j] != netIP2[j]) {
                sameSubNet = false;
            }
        } 
        return sameSubNet;
    }
	
    /**
     * Utility function that Sends a Ping request and returns if host is reachable or not
     * @param ipAddressStr IP address/host name of the remote machine
     * @return boolean host is reachable or not
     */	
    private boolean sendPingRequest(String ipAddressStr) {
    	if (null == ipAddressStr)
    		return false;
    	
    	try {
			// getByName may also resolve a host name; a resolution failure (UnknownHostException)
			// and other IO errors both count as unreachable.
			return InetAddress.getByName(ipAddressStr).isReachable(PING_TIMEOUT);
		} catch (IOException e) {
			return false;
		}
    }
			
	/**
	   * Class to checks if cypher is reachable
	   *
	   */	
	private class CheckIfTrkReachableThread implements Runnable
	{
		/**
		 * Tracker whose reachability fields this thread's check updates.
		 */
		TrkInfo trkInfo;
		CountDownLatch latch;
	   /**
	     * Constructor for CheckIfTrkReachableThread
	     */
		public CheckIfTrkReachableThread(TrkInfo trkInfo, String threadName, CountDownLatch latch)
		{
			this.trkInfo = trkInfo;
			this.latch = latch;
			// Starting the thread in the constructor means creating the object is enough; as a
			// daemon thread it does not keep the JVM alive.
			Thread nmt = new Thread(this, threadName);
			nmt.setDaemon(true);
			nmt.start();
		}

		  /**
	     *  Checks the tracker and counts down the latch when done.
	     */
		public void run()
		{
			String threadName = Thread.currentThread().getName();
			try
			{
				TrkInfo coreData = trkInfo;
				// Any Exception is swallowed so the latch is still counted down below; otherwise
				// the caller's unbounded await would not return.
				checkIfTrackerReachable(coreData);
			}	
			catch (Exception trame) {}

			
			//
			// Show Finished
		  if (null != latch)
			  latch.countDown();
		}
	}
		
	/**
	 * Runs the Wi-Fi ping pass, then checks every tracker not already marked NO in its own thread
	 * and blocks until all of them finish. Trackers already marked NO keep their earlier verdict.
	 */
	protected void checkIfTrackersReachable()
	{
		// Must come first, because the Wi-Fi checks run by the threads read wifiPingedIpsList.
		checkIfAnyWifiIpIsPingable();
		int trkCount = trksFoundList.size();
	    int trks2check = 0;
	    // This counting loop must skip exactly the same trackers as the start loop below.
	    // Otherwise the latch count will not match the number of threads, and await will never
	    // end.
	    for (int i = 0; i < trkCount; i++) 
	    {
	    	TrkInfo trkinfo = trksFoundList.get(i);
	    	if (trkinfo instanceof CypherInfo)
	    	{
	    		CypherInfo cypherinfo = (CypherInfo) trkinfo;
	    		// Cypher trackers are filtered by their single reachable state; all others are
	    		// cast to VantageIonInfo and filtered by their wired state only.
	    		if (cypherinfo.isReachable()== REACHABLE_STATE.NO.ordinal())
	    			 continue;
	        }
	        else
	        {
	        	VantageIonInfo ionInfo = (VantageIonInfo) trkinfo;
	        	if (ionInfo.isWiredReachable() == REACHABLE_STATE.NO.ordinal())
	        		continue;
	        }
	    	trks2check ++;
	    }

		if (trks2check==0)
			return;
	   
		 // Create CountDownLatch to wait for the checking threads to finish
	    CountDownLatch nmSignal = new CountDownLatch(trks2check);		
	    for (int i = 0; i < trkCount; i++) 
	    {
	    	TrkInfo trkinfo = trksFoundList.get(i);
	       if (trkinfo instanceof CypherInfo)
	       {
	    	   	CypherInfo cypherinfo = (CypherInfo) trkinfo;
	    	   	if (cypherinfo.isReachable()== REACHABLE_STATE.NO.ordinal())
	    	   		continue;
		    }
		    else
		    {
		    	VantageIonInfo ionInfo = (VantageIonInfo) trkinfo;
		    	if (ionInfo.isWiredReachable() == REACHABLE_STATE.NO.ordinal())
		    		continue;
		    }
	    	// Thread names are numbered from 1 by list position, so skipped trackers leave gaps in
	    	// the numbering.
	    	String threadName = "TrkReachThread_" + ( 1 + i );
	    	new CheckIfTrkReachableThread(trkinfo, threadName, nmSignal);
	    }	    		
	    try {    			
            //Let threads do their task, so their results are complete
            nmSignal.await();
        }
        catch (InterruptedException e) {
        }
	}
	
	private void logLine(String str)
	{
		if (debugWriter !=null)
			debugWriter.println(str);
	}
	
	/**
	 * Pings every Wi-Fi address in parallel and records, per serial number, whether it answered.
	 * Addresses come from Cypher Wi-Fi packets and model type 1 Vantage ION trackers. Every
	 * tracker gets an entry, which is false when it has no Wi-Fi address or no answer arrived in
	 * time.
	 */
	private void checkIfAnyWifiIpIsPingable()
	{
		HashMap<String,String> list = new HashMap<String,String>();
		int trkCount = trksFoundList.size();
	    for (int trk = 0; trk < trkCount; trk++) 
	    {
	    	TrkInfo trkinfo = trksFoundList.get(trk);
	    	if (trkinfo instanceof CypherInfo)
	    	{
	    		if (trkinfo.getPacketType() == CypherInfo.CYPHER_WIFI_PACKET)
	    		{
	    			// Keyed by IP, so two trackers with the same Wi-Fi address are pinged once and
	    			// share the answer.
	    			list.put(trkinfo.getIpAdd(), trkinfo.getSrNum());
	    		}
	        }
	        else
	        {
	        	VantageIonInfo ionInfo = (VantageIonInfo) trkinfo;
				if (ionInfo.getModelType()==1)
				{
					list.put(ionInfo.getWifiIp(), ionInfo.getSrNum());
				}
	        }
	    }
	   
	    CountDownLatch latch = new CountDownLatch(list.size());		
		// Sized by tracker count, which bounds the map size because each tracker adds at most one
		// entry.
		CheckIfWifiIpPingableThread NMTReadThreads[] = new CheckIfWifiIpPingableThread[trkCount];

		int index = 0;
		for (Map.Entry<String, String> pair : list.entrySet()) 
		{
		     String ip = pair.getKey();
		     NMTReadThreads[index]	= new CheckIfWifiIpPingableThread(ip, "SSID", latch);
		     index++;
		}		
		try {    			
            //Let threads do their task and wait predetermined time 
            latch.await(TIMEOUT, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
        	// An interrupt ends the wait early; the results are read anyway.
        	logLine("Reachable Threads timeout");;		
        }
		
		// A second iteration over the unmodified HashMap yields the same order as when the threads
		// were started, which pairs each IP with its thread by index. A thread still pinging when
		// the wait ended reports its initial false.
		HashMap<String,Boolean> pingedList = new HashMap<String,Boolean>();
		index = 0;
		for (Map.Entry<String, String> pair : list.entrySet()) 
		{
			pingedList.put(pair.getKey(),  NMTReadThreads[index].pingable());
			index ++;
		}
			
	    for (int i = 0; i < trkCount; i++) 
	    {
	    	TrkInfo trkinfo = trksFoundList.get(i);
	    	boolean pingable = false;
	    	if (trkinfo instanceof CypherInfo)
	    	{
	    		if (trkinfo.getPacketType() == CypherInfo.CYPHER_WIFI_PACKET)
	    		{
	    			if (pingedList.containsKey(trkinfo.getIpAdd()))
	    				pingable = pingedList.get(trkinfo.getIpAdd());
	    		}
	        }
	        else
	        {
	        	VantageIonInfo ionInfo = (VantageIonInfo) trkinfo;
				if (ionInfo.getModelType()==1)
				{
					if (pingedList.containsKey(ionInfo.getWifiIp()))
						pingable = pingedList.get(ionInfo.getWifiIp());
				}
	        }	    
	    	// Written for every tracker, wired-only ones included, so the lookups in the Wi-Fi
	    	// checks always find an entry.
	    	wifiPingedIpsList.put(trkinfo.getSrNum(), pingable);
	    }
	}

	/**
	 * One ping per instance, run on a daemon thread started from the constructor; pingable()
	 * returns false until the result is set.
	 */
	private class CheckIfWifiIpPingableThread implements Runnable
	{
		String ip;
		CountDownLatch latch;
		boolean ping = false;
	
		public CheckIfWifiIpPingableThread(String ip, String threadName, CountDownLatch latch)
		{
			this.ip = ip;
			this.latch = latch;
			Thread nmt = new Thread(this, threadName);
			nmt.setDaemon(true);
			nmt.start();
		}

		  public void run()
		  {
			  String threadName = Thread.currentThread().getName();
			  try
			  {
				  // Counts down even if the ping throws, so the latch reaches zero only once all
				  // threads have ended; the caller's timed wait may still return first.
				  ping = sendPingRequest(ip);
			  }	
			  catch (Exception trame) {}
			  if (null != latch)
				  latch.countDown();
		  }
		  
		  public boolean pingable()
		  {
			  return ping;
		  }
	}
	
	/**
	 * For every tracker not using a Wi-Fi address, marks it NO with a duplicate-IP message when
	 * another tracker with a different serial has the same main IP. Candidates are skipped when
	 * they use a Wi-Fi address or are already NO; Vantage ION candidates are also skipped when not
	 * in the recorded card's subnet. Progress lines go to standard output.
	 */
	private void checkIfReachableTrackersHaveSameIP()
	{		
		int size = trksFoundList.size();
		//check for tracker with same IP
	    for (int i = 0; i < size; i++) 
	    {
	    	TrkInfo trkInfo = trksFoundList.get(i);
			if (trkInfo instanceof VantageIonInfo)
			{
				//ignore if WiFi IP address
				if (((VantageIonInfo)trkInfo).getWifiMode()==1)
					continue;
			}
			else if (trkInfo instanceof CypherInfo) 
			{				
				//Ignore If Wifi IP address
				if (((CypherInfo)trkInfo).getPacketType()== TrkInfo.CYPHER_WIFI_PACKET)
					continue;
			}
			
			boolean anotherTrkMatchesIP = false;			
			String curTrkSrNum = "";
			String curTrkIP = "";
			if (trkInfo instanceof VantageIonInfo)
			{
				 curTrkSrNum = ((VantageIonInfo)trkInfo).getSrNum();
				 curTrkIP = ((VantageIonInfo)trkInfo).getIpAdd();
			}
			if (trkInfo instanceof CypherInfo) 
			{	
				curTrkSrNum = ((CypherInfo)trkInfo).getSrNum();
				curTrkIP = ((CypherInfo)trkInfo).getIpAdd();
			}
			
			System.out.println("");
			System.out.println(curTrkSrNum + "," + curTrkIP);
			//check if another tracker has the same IP address
			for (int index = 0; index < size && anotherTrkMatchesIP == false ; index++) 
			{
				TrkInfo tmpinfo = trksFoundList.get(new Integer(index));
				String tmpTrkSrNum = "";
				String tmpTrkIP = "";
				
				//Ignore Wifi IP address
				if (tmpinfo instanceof VantageIonInfo)
		        {
					if (((VantageIonInfo)tmpinfo).getWifiMode()==1)
						continue;

					//Ignore if Wired IP is not reachable
					if (((VantageIonInfo)tmpinfo).isWiredReachable()==REACHABLE_STATE.NO.ordinal())
						continue;
					//Ignore if Wired IP is not within same subnet
					if (!checkIfIPaddressAreWithinSameSubnet(tmpinfo))
						continue;
					tmpTrkSrNum = ((VantageIonInfo)tmpinfo).getSrNum();
					tmpTrkIP = ((VantageIonInfo)tmpinfo).getIpAdd();
		        }
				if (tmpinfo instanceof CypherInfo) 
				{	
					if (((CypherInfo)tmpinfo).getPacketType()== TrkInfo.CYPHER_WIFI_PACKET)
						continue;
					//Ignore if Wired IP is not reachable
					if (((CypherInfo)tmpinfo).isReachable()==REACHABLE_STATE.NO.ordinal()) 
						continue;
					tmpTrkSrNum =  ((CypherInfo)tmpinfo).getSrNum();
					tmpTrkIP = ((CypherInfo)tmpinfo).getIpAdd();
					System.out.println("\t" + tmpTrkSrNum + "," + tmpTrkIP);
				}
				if (!curTrkSrNum.equals(tmpTrkSrNum) && curTrkIP.equals(tmpTrkIP))
					anotherTrkMatchesIP = true;
			}
			
			// Only a match changes the tracker; without one, its earlier verdict is left as it
			// was.
			if (anotherTrkMatchesIP) {
				REACHABLE_STATE state = REACHABLE_STATE.NO;
				String details = "Duplicate IP";
				String action = "Resolve IP Conflict";

				if (trkInfo instanceof VantageIonInfo)
				{
					((VantageIonInfo)trkInfo).setWiredReachable(state.ordinal());
					((VantageIonInfo)trkInfo).setWiredReachableDetails(details);
					((VantageIonInfo)trkInfo).setWiredReachableRecommendation(action);
				}
				if (trkInfo instanceof CypherInfo) 
				{	
					((CypherInfo)trkInfo).setReachable(state.ordinal());
					((CypherInfo)trkInfo).setReachableDetails(details);
					((CypherInfo)trkInfo).setReachableRecommendation(action);
				}
			}		
		}
	}
	
	/**
	 * Example: serial AB123456 gives 3456, while a serial of four characters or fewer is returned
	 * whole.
	 */
	private String getSSIDNameFromSrNum(TrkInfo trkInfo) {
		String srNum = trkInfo.getSrNum();
		int size = srNum.length();

		if (size > 4) {
			srNum = srNum.substring(size - 4, size);
		}
		return srNum;
	}
}
