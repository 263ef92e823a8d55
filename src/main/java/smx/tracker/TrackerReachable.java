package smx.tracker;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TrackerReachable {
	private Vector<TrkInfo> trksFoundList;
	private Vector<NetworkCardInfo> nicAddrsList;
	
	private PrintWriter debugWriter = null;
	private int TIMEOUT = 1; // in seconds
	private int PING_TIMEOUT = 1000; // in milliseconds
	HashMap<String, Boolean> wifiPingedIpsList = new HashMap<String, Boolean>();
	String notApplicable = Tracker.res.getString("Not_Applicable");
			
	public TrackerReachable(Vector<TrkInfo> foundList, Vector<NetworkCardInfo> nicAddressList, PrintWriter debugWriter) {
		this.trksFoundList = foundList;
		this.nicAddrsList = nicAddressList;
		this.debugWriter = debugWriter;
	}

	// trkToCheckIfReachable TrkInfo
	// stores the reachable state, details and recommendation on the tracker itself; always returns null
	@SuppressWarnings("unchecked")
	protected ReachableInfo checkIfTrackerReachable(TrkInfo trkToCheckIfReachable) throws Exception {	
		// first check if TrkInfo is a Cypher or not.
		if (trkToCheckIfReachable instanceof CypherInfo) {
			// call getCypherReachableDetails which will return a ReachableInfo object
			ReachableInfo ri = getCypherReachableDetails(trkToCheckIfReachable, trksFoundList, "", null, nicAddrsList, false);
			// The CypherInfo setters run even when ri is null, which happens for a packet type
			// that is neither wifi nor wired. A null ri throws NullPointerException on
			// ri.getReachableState().
			CypherInfo cypherInfo = (CypherInfo)trkToCheckIfReachable;
			cypherInfo.setReachable(ri.getReachableState().ordinal());
			cypherInfo.setReachableDetails(ri.getDetails());
			cypherInfo.setReachableRecommendation(ri.getRecommendation());
		}
		else {
			// call getVantageIONReachableDetails which will return an array of length 2
			ReachableInfo reachInfoArray[] = getVantageIONReachableDetails(trkToCheckIfReachable, trksFoundList, "", null, nicAddrsList);
			VantageIonInfo etInfo = (VantageIonInfo)trkToCheckIfReachable;
			etInfo.setWiredReachable(reachInfoArray[0].getReachableState().ordinal());
			etInfo.setWiredReachableDetails(reachInfoArray[0].getDetails());
			etInfo.setWiredReachableRecommendation(reachInfoArray[0].getRecommendation());
			
			// Index 1 is filled only when the model type is 1. Reading it for other models would
			// dereference null.
			if (etInfo.getModelType() == 1) {
				etInfo.setWifiReachable(reachInfoArray[1].getReachableState().ordinal());
				etInfo.setWifiReachableDetails(reachInfoArray[1].getDetails());
				etInfo.setWifiReachableRecommendation(reachInfoArray[1].getRecommendation());
				
			}
		}
		
		// The results live on the tracker objects. Callers such as CheckIfTrkReachableThread
		// ignore the return value.
		return null;
	}

	// Cypher
	
	// returns ReachableInfo object which provides text to describe why a particular Tracker is / is NOT reachable
	// parameters - CypherInfo - the tracker which we want to check, nicAddrsList
	private ReachableInfo getCypherReachableDetails(TrkInfo cypher, Vector<TrkInfo> trksFound, String nicIp, Object[] eKeyInfoAll, Vector<NetworkCardInfo> nicAddrs, boolean isErd) throws Exception {
		ReachableInfo riCypher = null;
		if(cypher instanceof CypherInfo) {
			CypherInfo cInfo = (CypherInfo) cypher;
			if (cInfo.getPacketType() == CypherInfo.CYPHER_WIFI_PACKET) {
				
				String trkSSIDName = "";
				if(cInfo.supportsWifiSSIDInfo()) {
					if(!cInfo.sessionsAvailable()) {
						return new ReachableInfo(REACHABLE_STATE.NO, Tracker.res.getString("Out_Of_Sessions"), Tracker.res.getString("Reboot_Tracker_Try_Connect"));
					}
					// Bit 0 of the serial type marks wifi capability. With the bit clear the
					// tracker cannot be used in wifi mode.
					if((cInfo.getSerialType() & 1) == 0) {
						return new ReachableInfo(REACHABLE_STATE.NO, Tracker.res.getString("Trk_Not_Wifi_Capable"), Tracker.res.getString("Cannot_Use_Trk_In_Wifi_mode"));
					}
					trkSSIDName = cInfo.getTrkSSID();
					boolean trkWifi = cInfo.isTrkWifiOn();
					// if trk wifi is not on
					if(!trkWifi) {
						Tracker.formatter.applyPattern(Tracker.res.getString("Turn_Wifi_On_Connect_SSID"));
						return new ReachableInfo(REACHABLE_STATE.NO, Tracker.res.getString("Trk_Wifi_Off"), Tracker.formatter.format(new Object[] { trkSSIDName }));						
					}
				}
				riCypher = getCypherWifiReachableDetails(true, cInfo, nicAddrs, trkSSIDName);
			}
			// CYPHER_WIRED_PACKET
			if (cInfo.getPacketType() == CypherInfo.CYPHER_WIRED_PACKET) {
				if(cInfo.supportsWifiSSIDInfo()) {
					if(!cInfo.sessionsAvailable()) {
						return new ReachableInfo(REACHABLE_STATE.NO, Tracker.res.getString("Out_Of_Sessions"), Tracker.res.getString("Reboot_Tracker_Try_Connect"));
					}
					boolean isTrkEthernet = cInfo.isEthernetOn();
					if(!isTrkEthernet) {
						return new ReachableInfo(REACHABLE_STATE.NO, Tracker.res.getString("No_Ethernet_Cable"), Tracker.res.getString("Connect_Ethernet_Cable_Trk_PC"));
					}
				}
				int staticDynamicInfo = cInfo.getStaticDynamicInfo();
				// 2 - DHCP
				if(staticDynamicInfo == 2) {
					// no usable DHCP address
					String ip = cInfo.getIpAdd();
					if (ip.equals("None") || ip.equals("0.0.0.0")) {
						return new ReachableInfo(REACHABLE_STATE.NO, Tracker.res.getString("DHCP_IP_Address_Not_Available"), Tracker.res.getString("Trk_In_DHCP_Change_Configuration"));
					}
					// try pinging the IP
					else {
						boolean reachedFromOutside = sendPingRequest(cInfo.getIpAdd());
						if(reachedFromOutside)
							return new ReachableInfo(REACHABLE_STATE.YES, Tracker.res.getString("Connect_Trk_Wired_Mode"), notApplicable);
						else
							return new ReachableInfo(REACHABLE_STATE.NO, Tracker.res.getString("Trk_In_DHCP_Cannot_Reach"), Tracker.res.getString("Plug_Ethernet_Cable_DHCP_Network"));							
					}
				}
				// This is reached for static addressing, meaning any value other than 2.
				riCypher = getWiredReachableDetails(cInfo, nicAddrs);
			}
		}
		return riCypher;
	}
	
	// returns ReachableInfo object which provides text to describe why a particular Tracker is / is NOT reachable
	// parameters - cypher TrkInfo - it is CypherInfo object, nicAddrs, ssidName String
	@SuppressWarnings("unused")
	private ReachableInfo getCypherWifiReachableDetails(boolean trkWifiIsOn, TrkInfo cypher, Vector<NetworkCardInfo> nicAddrs, String ssidName) {
		String details = notApplicable;
		String recommendation = notApplicable;
		REACHABLE_STATE rs;
		boolean subnetCheck = checkIfIPaddressAreWithinSameSubnet(cypher);
		boolean isReachable = subnetCheck;
		// IF NIC Wifi saved Ip + mask == Trk Wifi IP Address + mask Then YES Same subnet
		if (isReachable) {
			rs = REACHABLE_STATE.YES;
			details = Tracker.res.getString("Can_Reach_Trk_In_Wifi");
			// else - NIC Wifi saved IP + mask != Tracker Wifi Ip + Mask ==> NO, not on the same subnet
		}
		else {
			// check if Tracker Ip is within any other NIC's ip
			Object[] rArray = checkIfTrkCanBeReachedFromAnotherNIC(cypher, nicAddrs);
			boolean sameSubnet = ((Boolean) rArray[0]).booleanValue();
			if (sameSubnet) {
				rs = REACHABLE_STATE.NO;
				details = Tracker.res.getString("Computer_Not_Connected_To_Tracker_SSID");
				// An empty SSID falls back to the serial-number form, which appears only for wifi
				// packets. Otherwise recommendation stays notApplicable.
				if(ssidName.equals("")) {
					// use serial number to get SSID of the Cypher
					if (cypher.getPacketType() == TrkInfo.CYPHER_WIFI_PACKET) {
						String srNum = getSSIDNameFromSrNum(cypher);
						Tracker.formatter.applyPattern(Tracker.res.getString("Connect_Trk_SSID_Sr_Num"));
						recommendation = Tracker.formatter.format(new Object[] { srNum });
					}
				}
				else {
					Tracker.formatter.applyPattern(Tracker.res.getString("Connect_Trk_SSID"));
					recommendation = Tracker.formatter.format(new Object[] { ssidName });
				}
			}
			else {
				rs = REACHABLE_STATE.NO;
				details = Tracker.res.getString("Computer_Not_Connected_To_Tracker_SSID");
				if(ssidName.equals("")) {
					// use serial number to get SSID of the Cypher
					if (cypher.getPacketType() == TrkInfo.CYPHER_WIFI_PACKET) {
						String srNum = getSSIDNameFromSrNum(cypher);
						Tracker.formatter.applyPattern(Tracker.res.getString("Connect_Trk_SSID_Sr_Num"));
						recommendation = Tracker.formatter.format(new Object[] { srNum });
					}
				}
				else {
					Tracker.formatter.applyPattern(Tracker.res.getString("Connect_Trk_SSID"));
					recommendation = Tracker.formatter.format(new Object[] { ssidName });
				}
			}		
		}
		// This throws NullPointerException if checkIfAnyWifiIpIsPingable has not recorded this
		// serial number first. A failed ping overrides a YES from the subnet check above.
		if(!(wifiPingedIpsList.get(cypher.getSrNum()).booleanValue())) {
			rs = REACHABLE_STATE.NO;
			details = Tracker.res.getString("Computer_Not_Connected_To_Tracker_SSID");
			Tracker.formatter.applyPattern(Tracker.res.getString("Connect_Trk_SSID"));
			recommendation = Tracker.formatter.format(new Object[] { ssidName });
			// The SSID recommendation is set first, then replaced by the serial-number form when
			// the SSID is empty.
			if(ssidName.equals("")) {
				// use serial number to get SSID of the Cypher
				if (cypher.getPacketType() == TrkInfo.CYPHER_WIFI_PACKET) {
					String srNum = getSSIDNameFromSrNum(cypher);
					Tracker.formatter.applyPattern(Tracker.res.getString("Connect_Trk_SSID_Sr_Num"));
					recommendation = Tracker.formatter.format(new Object[] { srNum });
				}
			}
		}
		
		return new ReachableInfo(rs, details, recommendation);
	}
	
	
	//vantageIoN and vantageIoNWifi both
	// returns an array of reachable info
	// reachable info [0] - it is for Tracker NIC
	// reachable info [1] - it is for Tracker Wifi
	// parameters - vantageInfo - VantageIonInfo
	@SuppressWarnings("unchecked")
	private ReachableInfo[] getVantageIONReachableDetails(TrkInfo vantageInfo, Vector<TrkInfo> trksFound, String nicIp, Object[] eKeyInfoAll, Vector<NetworkCardInfo> nicAddrs) throws Exception {
		ReachableInfo reachInfo[] = new ReachableInfo[2];
		
		if(vantageInfo instanceof VantageIonInfo) {
			VantageIonInfo etInfo = (VantageIonInfo) vantageInfo;
			ReachableInfo riEt = getWiredReachableDetails(etInfo, nicAddrs);
			reachInfo[0] = riEt;
			if(etInfo.getModelType() == 1) {
				reachInfo[1] = getVantageIONWifiReachableDetails(true, etInfo, nicAddrs, etInfo.getSSIDName());
			}
		}
		return reachInfo;
	}
	
	// VantageIon Wifi
	private ReachableInfo getVantageIONWifiReachableDetails(boolean trkWifiIsOn, TrkInfo etWifi, Vector<NetworkCardInfo> nicAddrs, String ssidName) throws Exception {
		REACHABLE_STATE rs;
		String details = notApplicable;
		String recommendation = notApplicable;
		VantageIonInfo wifiInfo = (VantageIonInfo) etWifi;
		// wifi mode 0 - nothing to check
		if(wifiInfo.getWifiMode() == 0)
			return new ReachableInfo(REACHABLE_STATE.NONE, details, recommendation);						

		// wifi mode 2 - wifi is off
		if(wifiInfo.getWifiMode() == 2)
			return new ReachableInfo(REACHABLE_STATE.NO, Tracker.res.getString("Wifi_Is_Off"), Tracker.res.getString("Turn_Wifi_on"));						
		
		boolean sameSubnet = checkIfIPaddressAreWithinSameSubnet(wifiInfo.getWifiIp(),  wifiInfo.getIpMask(), wifiInfo.getNetworkCardIpAdd(), wifiInfo.getNetworkCardIpMask());
		boolean isReachable = sameSubnet;
		// IF NIC Wifi saved Ip + mask == Trk Wifi IP Address + mask Then YES Same subnet
		if(isReachable) {
			rs = REACHABLE_STATE.YES;
			details = Tracker.res.getString("Can_Reach_Trk_in_Wifi_Mode");
			// else - NIC Wifi saved IP + mask != Tracker Wifi Ip + Mask ==> NO, not on the same subnet
		}
		else {
			rs = REACHABLE_STATE.NO;
			Object[] rArray = checkIfTrkCanBeReachedFromAnotherNIC(wifiInfo.getWifiIp(), wifiInfo.getIpMask(), wifiInfo, nicAddrs);
			boolean sameSubnetVantageWifi = ((Boolean) rArray[0]).booleanValue();
			// Both branches give the same SSID recommendation, so rArray changes only which branch
			// runs.
			if (sameSubnetVantageWifi) {
					Tracker.formatter.applyPattern(Tracker.res.getString("Connect_Trk_SSID"));
					recommendation = Tracker.formatter.format(new Object[] { ssidName });
			}
			else {
				
				Tracker.formatter.applyPattern(Tracker.res.getString("Connect_Trk_SSID"));
				recommendation = Tracker.formatter.format(new Object[] { ssidName });
			}
		}
		
		// Like the Cypher check, this needs wifiPingedIpsList filled beforehand for this serial
		// number, or it throws NullPointerException. A failed ping turns a subnet YES into NO.
		if(!(wifiPingedIpsList.get(etWifi.getSrNum()).booleanValue())) {
			rs = REACHABLE_STATE.NO;
			Tracker.formatter.applyPattern(Tracker.res.getString("Connect_Trk_SSID"));
			recommendation = Tracker.formatter.format(new Object[] { ssidName });
		}
		
		return new ReachableInfo(rs, details, recommendation);
	}
	

	// 1) Check if Tracker IP address is pingable and if it is all good
	// 2) If Ping is not successful then - check if IP address of Tracker is within adapter's IP / Subnet 
	// 3) If it within Adapters IP / Subnet then the status is fine
	// 4) If it is NOT within Adapters IP / Subnet then it will give appropriate instructions

	// returns ReachableInfo object which provides text to describe why a particular Tracker is / is NOT reachable
	// parameters - vantageInfo - the tracker which we want to check, nicAddrsList
	private ReachableInfo getWiredReachableDetails(TrkInfo vantageInfo, Vector<NetworkCardInfo> nicAddrs) {
		REACHABLE_STATE rs;
		String details = notApplicable;
		String recommendation = notApplicable;
		
		// send Ping on Tracker IP address - to check if it is working
		boolean reachedFromOutside = sendPingRequest(vantageInfo.getIpAdd());
		if(reachedFromOutside) {
			rs = REACHABLE_STATE.YES;
			return new ReachableInfo(rs, details, recommendation);
		}
		
		boolean isReachable = checkIfIPaddressAreWithinSameSubnet(vantageInfo);
		// IF NIC saved Ip + mask == Trk IP Address + mask Then YES Same subnet
		if(isReachable) {
			rs = REACHABLE_STATE.YES;
			details = Tracker.res.getString("Can_Reach_Trk_in_Wired_Mode");
			// else - NIC saved IP + mask != Tracker Ip + Mask ==> NO, not on the same subnet
		}
		else {
			rs = REACHABLE_STATE.NO;
			Object rArray[] = checkIfTrkCanBeReachedFromAnotherNIC(vantageInfo, nicAddrs);
			boolean sameSubnet = ((Boolean) rArray[0]).booleanValue();
			if (sameSubnet) {
				// Index 2 exists only in the array from the two-argument overload. The
				// four-argument overload returns two elements.
				String matchingNICName = (String) rArray[2];
				details = Tracker.res.getString("Not_Connected_To_PC");
				Tracker.formatter.applyPattern(Tracker.res.getString("Connect_Ethernet_Cable_Tracker_PC"));
				recommendation = Tracker.formatter.format(new Object[] { matchingNICName });
			}
			else {
				details = Tracker.res.getString("PC_IP_And_Trk_IP_Not_Same_Subnet");
				recommendation = Tracker.res.getString("Change_PC_IP_Trk_IP_Same_Subnet");
				
				String trkIp = vantageInfo.getIpAdd();
				String preamble = "128.128.128."; // only the last octet differs
				if(trkIp.startsWith(preamble)) {
					if(trkIp.equals("128.128.128.10")) {
						recommendation = Tracker.res.getString("Set_PC_IP_11");

					}
					else {
						recommendation = Tracker.res.getString("Set_PC_IP_10");
					}
				}
			
			}		
		}
		return new ReachableInfo(rs, details, recommendation);
	}

	class ReachableInfo {

		REACHABLE_STATE state;
		String details;
		String recommendation;

		ReachableInfo(REACHABLE_STATE state, String details, String recommendation) {
			this.state = state;
			this.details = details;
			this.recommendation = recommendation;
		}
		
		public REACHABLE_STATE getReachableState() {
			return state;
		}
		
		public String getDetails() {
			return details;
		}
		
		public String getRecommendation() {
			return recommendation;
		}
	}
	
	enum REACHABLE_STATE {NONE, YES, NO};

	
	// check if Trackers have same IP - run through it as soon as 1st Tracker is identified as duplicate then stop.
	// check only for non duplicate tracker - based on different Product SR Number
	// if matching IP for different SR Numbers get ReachableState, Details and Recommendation
	private ReachableInfo checkIfTrackersHaveSameIP(TrkInfo trkInfo, Vector<TrkInfo> trksFound) {
		boolean isDuplicate = false; 
		int vSize = trksFound.size();

		String srNum = "";
		String ipAddr = "";
		if(trkInfo instanceof VantageIonInfo) {
			srNum = ((VantageIonInfo)trkInfo).getSrNum(); 
			ipAddr = ((VantageIonInfo)trkInfo).getIpAdd();
		}
		if(trkInfo instanceof CypherInfo) {
			srNum = ((CypherInfo)trkInfo).getSrNum();
			ipAddr = ((CypherInfo)trkInfo).getIpAdd();
		}
		String trkSrNum = "";
		String trkIp = "";			
		for(int i = 0; i < vSize && !isDuplicate; i++) {
			TrkInfo ti = trksFound.get(i);
			trkSrNum = "";
			trkIp = "";
			if(ti instanceof VantageIonInfo) {
				VantageIonInfo viT = (VantageIonInfo) ti;
				if(viT.getWifiMode() == 1) // skipping check if it is not the Wired Tracker
					continue;
				trkSrNum = viT.getSrNum();
				trkIp = viT.getIpAdd();
			}
			
			if(ti instanceof CypherInfo) {
				CypherInfo ciT = (CypherInfo) ti;
				// skipping check if Cypher wifi Tracker
				if(ciT.getPacketType() == CypherInfo.CYPHER_WIFI_PACKET) 
					continue;
				trkSrNum = ciT.getSrNum();
				trkIp = ciT.getIpAdd();
			}
			// Entries skipped by continue never reach this check. Entries of another type keep ""
			// for both serial and IP.
			if(!(srNum.equals(trkSrNum))) {
				if(ipAddr.equals(trkIp)) {
					isDuplicate = true;
				}
			}
		}
		REACHABLE_STATE rs;
		rs = isDuplicate ? REACHABLE_STATE.NO : REACHABLE_STATE.YES; 
		String details = isDuplicate ? Tracker.res.getString("Duplicate_IP") : notApplicable;
		String recommendation = isDuplicate ? Tracker.res.getString("Resolve_IP_Conflict") : notApplicable;
		ReachableInfo ri = new ReachableInfo(rs, details, recommendation);
		return ri;
	}
	
	/*
	 * This method is self sufficient method which is used to figure out if the IP Address is within same subnet or not
	 */
	public static boolean checkIfIPaddressAreWithinSameSubnet(String trkIp, String trkIpMask, String nicIp, String nicIpMask) {
		// Only the tracker side is checked for "None". The NIC address and mask go straight to
		// split and parseInt.
		if(trkIp.equalsIgnoreCase("None") || trkIpMask.equalsIgnoreCase("None"))
			return false;
		// separating '.'
		String ips[] = trkIp.split("\\.");
		String nicIps[] = nicIp.split("\\.");
		String masks[] = trkIpMask.split("\\.");
		String nicMasks[] = nicIpMask.split("\\.");
		// The octet count is taken from the tracker IP. A NIC address or mask with fewer parts
		// throws ArrayIndexOutOfBoundsException.
		int arrayLength = ips.length;
		int trkIps[] = new int[arrayLength];
		int nicIpsArray[] = new int[arrayLength];
		String trkIpString = "";
		String trkNicIpString = "";
		for(int i = 0; i < arrayLength; i++) {
			trkIps[i] = Integer.parseInt(ips[i]) & Integer.parseInt(masks[i]);
			nicIpsArray[i] = Integer.parseInt(nicIps[i]) & Integer.parseInt(nicMasks[i]);
			trkIpString += trkIps[i];
			trkNicIpString += nicIpsArray[i];
			// A dot is added only after the first three octets. The strings built here feed no
			// comparison.
			if(i < 3) {
				trkIpString += ".";
				trkNicIpString += ".";				
			}
			
		}
		
		boolean isSameSubnet = true;
		// every masked octet is compared
		for(int i = 0; i < arrayLength; i++) {
			if(trkIps[i] != nicIpsArray[i])
				isSameSubnet = false;
		}
		return isSameSubnet;
	}
	
	/*
	 * checks the tracker against the network card saved with it
	 */
	private boolean checkIfIPaddressAreWithinSameSubnet(TrkInfo trkInfo) {
		return checkIfIPaddressAreWithinSameSubnet(trkInfo, trkInfo.getNetworkCardIpAdd(), trkInfo.getNetworkCardIpMask());
	}
	

	private static boolean checkIfIPaddressAreWithinSameSubnet(TrkInfo trkInfo, String nicIpAddress, String nicIpMask) {
		String trkIp = trkInfo.getIpAdd();
		String trkIpMask = trkInfo.getIpMask();
		// In wifi mode 1 the wifi IP is compared, but the wired mask is still used.
		if(trkInfo instanceof VantageIonInfo) {
			if(((VantageIonInfo)trkInfo).getWifiMode() == 1) {
				trkIp = ((VantageIonInfo)trkInfo).getWifiIp();
			}
		}
		
		if(trkInfo instanceof CypherInfo) {
			if((trkIp.equalsIgnoreCase("None") || trkIpMask.equalsIgnoreCase("None")))
				return false;
		}
		// The mask passed on is always trkInfo.getIpMask(), even when trkIp was swapped for the
		// wifi IP above.
		boolean isReachable = TrackerReachable.checkIfIPaddressAreWithinSameSubnet(trkIp, trkInfo.getIpMask(), nicIpAddress, nicIpMask);
		
		return isReachable;
	}
	

	private Object[] checkIfTrkCanBeReachedFromAnotherNIC(String trkIp, String trkIpMask, TrkInfo trk, Vector nicIps) {
		boolean found = false;
		int foundIndex = 0;
		int size = nicIps.size();
		// With no NICs the array holds only found=false and index 0. Callers reading index 2 would
		// throw on this path.
		if(size == 0) {
			return new Object[] {found, foundIndex };
		}

		for(int i = 0; i < size; i++) {
			NetworkCardInfo nci = (NetworkCardInfo) nicIps.get(i);
			String ip = nci.getIPAddress().getHostAddress();
			String subnet = nci.getSubNet();
			// If NIC current IP / mask matches with Tracker's NIC Current IP / mask then skip the check
			if(!ip.equals(trk.getNetworkCardIpAdd()) || !subnet.equals(trk.getNetworkCardIpMask())) {
				found = checkIfIPaddressAreWithinSameSubnet(trkIp, trkIpMask, ip, subnet);
				if(found) {
					nci.getNetworkInterface();
					foundIndex = i;
					break;
				}
			}
		}
		// The first matching NIC wins, and foundIndex stays 0 when none matches.
		return new Object[] {new Boolean(found), new Integer(foundIndex) };
	}
	

	private Object[] checkIfTrkCanBeReachedFromAnotherNIC(TrkInfo trk, Vector nicIps) {
		boolean found = false;
		int foundIndex = 0;
		String nicDisplayName = "";
		int size = nicIps.size();
		if(size == 0) {
			return new Object[] {found, foundIndex };
		}
		for(int i = 0; i < size; i++) {
			NetworkCardInfo nci = (NetworkCardInfo) nicIps.get(i);
			String ip = nci.getIPAddress().getHostAddress();
			String subnet = nci.getSubNet();
			// If NIC current IP / mask matches with Tracker's NIC Current IP / mask then skip the check
			if(!ip.equals(trk.getNetworkCardIpAdd()) || !subnet.equals(trk.getNetworkCardIpMask())) {
				found = checkIfIPaddressAreWithinSameSubnet(trk, ip, subnet);
				if(found) {
					nicDisplayName = nci.getNetworkInterface().getDisplayName();
					foundIndex = i;
					break;
				}
			}			
		}
		// The display name is "" when no NIC matches, and index 2 is present only on this path.
		return new Object[] {new Boolean(found), new Integer(foundIndex), new String(nicDisplayName) };
	}

	
	private String getSSIDNameFromSrNum(TrkInfo trk) {
		String srNum = trk.getSrNum();
		int sLength = srNum.length();
		// This keeps the last 4 characters, so "AB123456" gives "3456". Shorter serial numbers are
		// returned whole.
		if (srNum.length() > 4)
			srNum = srNum.substring(sLength - 4, sLength);
		return srNum;
	}

	/*
	 * This method send Ping request - to each of the Tracker
	 */
	private boolean sendPingRequest(String ipAdd) {
		// A null IP counts as unreachable and is never looked up.
		if(null == ipAdd)
			return false;
		boolean status = false;
		try {
			InetAddress address = InetAddress.getByName(ipAdd);
			// isReachable may use ICMP or a TCP echo depending on privileges. Both lookup and IO
			// failures count as false.
			status = address.isReachable(PING_TIMEOUT); // true or false
		} catch (IOException e) {
		}
		return status;
	}

	/**
	 * The constructor starts the thread itself, so creating the object is enough. The latch is
	 * counted down even when the check throws.
	 */
	private class CheckIfTrkReachableThread implements Runnable {

		TrkInfo trkInfo;
		CountDownLatch doneSignal;

		public CheckIfTrkReachableThread(TrkInfo trk, String name,
				CountDownLatch doneSignal) {
			this.trkInfo = trk;
			this.doneSignal = doneSignal;
			Thread trkReachableThread = new Thread(this, name);
			trkReachableThread.setDaemon(true);
			trkReachableThread.start();
		}

		public void run() {
			String name = Thread.currentThread().getName();
			try {
				checkIfTrackerReachable(trkInfo);
				
			} catch (Exception e) {
			}
			if (doneSignal != null)
				doneSignal.countDown();
		}
	}

	protected void checkIfTrackersReachable() {
		// The wifi ping results must exist before any reachability thread runs, because the wifi
		// paths read wifiPingedIpsList.
		checkIfAnyWifiIpIsPingable();

		int size = trksFoundList.size();
		TrkInfo trk;
		int trackersToCheck = 0;
		for(int i = 0; i < size; i++) {
			trk = trksFoundList.get(i);
			if(trk instanceof CypherInfo) {
				CypherInfo ti = (CypherInfo) trk;
				// Trackers already marked NO are skipped here and in the launch loop below. Both
				// loops must apply the same filter, or the latch count will not match the number
				// of threads.
				if (ti.isReachable() == REACHABLE_STATE.NO.ordinal()) {
					continue;
				}
				trackersToCheck++;
			}
			else {
				VantageIonInfo ti = (VantageIonInfo) trk;
				if (ti.isWiredReachable() == REACHABLE_STATE.NO.ordinal()) {
					continue;
				}
				trackersToCheck++;
			}
		}
		if (trackersToCheck == 0)
			return;
		// When trackersToCheck is zero the method returned early above, so no zero-count latch is
		// made and no wait happens.
		CountDownLatch doneSignal = new CountDownLatch(trackersToCheck);
		for (int i = 0; i < size; i++) {
			trk = trksFoundList.get(i);
			if (trk instanceof CypherInfo) {
				CypherInfo ti = (CypherInfo) trk;
				if (ti.isReachable() == REACHABLE_STATE.NO.ordinal()) {
					continue;
				} else
				new CheckIfTrkReachableThread(trk, "TrkReachThread_" + (i + 1), doneSignal);
			} else {
				VantageIonInfo ti = (VantageIonInfo) trk;
				if (ti.isWiredReachable() == REACHABLE_STATE.NO.ordinal()) {
					continue;
				} else
				new CheckIfTrkReachableThread(trk, "TrkReachThread_" + (i + 1), doneSignal);
			}
			
		}
		// Every thread counts down, even when its check throws, and a check ends within its pings'
		// timeouts, so the results are complete when the wait ends.
		try {
			doneSignal.await();
		} catch (InterruptedException ex) {
		}
	}

	private void logLine(String text) {
		if (debugWriter != null)
			debugWriter.println(text);
	}

	// ping the wifi IP of each wifi Tracker
	// the ping status is kept per Tracker serial number
	@SuppressWarnings("unchecked")
	private void checkIfAnyWifiIpIsPingable() {
		HashMap<String, String>wifiCardIps = new HashMap<String, String>();
		TrkInfo trk;
		
		// create HashMap of IP and its corresponding Serial Number
		int size = trksFoundList.size();
		for(int i = 0; i < size; i++) {
			trk = trksFoundList.get(i);
			if (trk instanceof CypherInfo) {
				CypherInfo ti = (CypherInfo) trk;
				if(ti.getPacketType() == CypherInfo.CYPHER_WIFI_PACKET) {
					// The map is keyed by IP, so trackers sharing a wifi IP are pinged once. The
					// later serial number wins the value.
					wifiCardIps.put(ti.getIpAdd(), ti.getSrNum());
				}
			} else {
				VantageIonInfo ti = (VantageIonInfo) trk;
				// if modelType = Wifi 
				if(ti.getModelType() == 1) {
					wifiCardIps.put(ti.getWifiIp(), ti.getSrNum());
				}
			}
		}
		// The latch is sized by the full tracker count, but counted down only once per distinct
		// wifi IP. The await below therefore usually runs its full TIMEOUT unless every tracker is
		// a wifi one with a unique IP.
		CountDownLatch doneSignal = new CountDownLatch(size);
		
		// The array is sized by tracker count, so it always fits the distinct wifi IPs, which can
		// be no more than that.
		CheckIfWifiIpPingableThread checkPingableThreads[] = new CheckIfWifiIpPingableThread[size];
		int k = 0;
		for (Map.Entry<String,String> entry : wifiCardIps.entrySet()) {
			String ip = entry.getKey();
			checkPingableThreads[k] = new CheckIfWifiIpPingableThread(ip, "SSID", doneSignal);
			k++;
			
		}
		
		try {
			// wait TIMEOUT before going ahead.
			doneSignal.await(TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
			logLine("Reachable Threads timeout");
		}
		// collect the ping result of each IP
		HashMap<String, Boolean>wifiPingedIps = new HashMap<String, Boolean>();
		k = 0;
		// The second pass pairs results with threads by position. This works only because this
		// HashMap is not changed between the two entrySet passes, so both passes see the same
		// order.
		for (Map.Entry<String,String> entry : wifiCardIps.entrySet()) {
			// The result is read after a bounded wait. A ping still running is read as false.
			wifiPingedIps.put(entry.getKey(), checkPingableThreads[k].pingable());
			k++;
		}
		// based on the ping result 
		for(int i = 0; i < size; i++) {
			boolean reachable = false;
			trk = trksFoundList.get(i);
			if (trk instanceof CypherInfo) {
				CypherInfo ti = (CypherInfo) trk;
				if(ti.getPacketType() == CypherInfo.CYPHER_WIFI_PACKET) {
					if(wifiPingedIps.containsKey(ti.getIpAdd())) {
						reachable = wifiPingedIps.get(ti.getIpAdd());
					}
				}
			} else {
				VantageIonInfo ti = (VantageIonInfo) trk;
				// if modelType = Wifi use the result for its Wifi IP
				if(ti.getModelType() == 1) {
					if(wifiPingedIps.containsKey(ti.getWifiIp())) {
						reachable = wifiPingedIps.get(ti.getWifiIp());
					}
				}
			}
			// Each tracker gets an entry, with non-wifi trackers stored as false. The wifi
			// reachability methods depend on every serial number being present.
			wifiPingedIpsList.put(trk.getSrNum(), new Boolean(reachable));
		}
	}
	
	/**
	 * The thread starts in the constructor. ping is written on the worker thread and read through
	 * pingable() after the latch wait, which orders it only if countDown has already happened.
	 */
	private class CheckIfWifiIpPingableThread implements Runnable {

		String ip;
		CountDownLatch doneSignal;
		boolean ping = false;

		public CheckIfWifiIpPingableThread(String ip, String name, CountDownLatch doneSignal) {
			this.ip = ip;
			this.doneSignal = doneSignal;
			Thread trkReachableThread = new Thread(this, name);
			trkReachableThread.setDaemon(true);
			trkReachableThread.start();
		}

		public void run() {
			String name = Thread.currentThread().getName();
			try {
				ping = sendPingRequest(ip);
			} catch (Exception e) {
			}
			if (doneSignal != null)
				doneSignal.countDown();
		}
		
		public boolean pingable() {
			return ping;
		}
	}	

	@SuppressWarnings("unchecked")
	private void checkIfReachableTrackersHaveSameIP() {
		int size = trksFoundList.size();
		for(int i = 0; i < size; i++) {
			TrkInfo trk1 = trksFoundList.get(i);
			// skip if VantageIONWifi
			if((trk1 instanceof VantageIonInfo) && ((VantageIonInfo)trk1).getWifiMode() == 1) // skipping check if it is not the Wired Tracker
				continue;
			// skip if Cypher Wifi
			if(trk1 instanceof CypherInfo) {
				if(((CypherInfo)trk1).getPacketType() == CypherInfo.CYPHER_WIFI_PACKET)
					continue;
			}
						
			// check the 1st one with each of the Trackers in the list
			boolean isDuplicate = false;
			int vSize = trksFoundList.size();

			String srNum = "";
			String ipAddr = "";
			if(trk1 instanceof VantageIonInfo) {
				srNum = ((VantageIonInfo)trk1).getSrNum(); 
				ipAddr = ((VantageIonInfo)trk1).getIpAdd();
			}
			if(trk1 instanceof CypherInfo) {
				srNum = ((CypherInfo)trk1).getSrNum();
				ipAddr = ((CypherInfo)trk1).getIpAdd();
			}
			String trkSrNum = "";
			String trkIp = "";			
			// The inner loop stops at the first match. Only trk1 is marked, and each other
			// duplicate is marked on its own outer iteration.
			for(int j = 0; j < vSize && !isDuplicate; j++) {
				TrkInfo ti = trksFoundList.get(j);
				trkSrNum = "";
				trkIp = "";
				if(ti instanceof VantageIonInfo) {
					VantageIonInfo viT = (VantageIonInfo) ti;
					if(viT.getWifiMode() == 1) // skipping check if it is not the Wired Tracker
						continue;
					// if Tracker is not pingable then nothing needs to be done
					if(viT.isWiredReachable() == REACHABLE_STATE.NO.ordinal())
						continue;
					// Tracker is pingable
					// Check if Tracker IP address is in the same subnet as card's IP / subnet
					boolean sameSubnet = checkIfIPaddressAreWithinSameSubnet(ti);
					if(!sameSubnet)
						continue;
					// same subnet
					trkSrNum = viT.getSrNum();
					trkIp = viT.getIpAdd();
				}
				
				if(ti instanceof CypherInfo) {
					CypherInfo ciT = (CypherInfo) ti;
					// skipping check if Cypher wifi Tracker
					if(ciT.getPacketType() == CypherInfo.CYPHER_WIFI_PACKET) 
						continue;
					// check if Tracker is pingable
					if(ciT.isReachable() == REACHABLE_STATE.NO.ordinal())
						continue;
					
					trkSrNum = ciT.getSrNum();
					trkIp = ciT.getIpAdd();
				}
				// Same serial number means the same device, which is not a conflict. Skipped
				// entries keep trkSrNum "", which differs from any non-empty serial, and trkIp "",
				// so an empty ipAddr would match them.
				if(!(srNum.equals(trkSrNum))) {
					if(ipAddr.equals(trkIp)) {
						isDuplicate = true;
					}
				}

			}
			//check IP here
			if(isDuplicate) {
				REACHABLE_STATE state;
				String details;
				String recommendation;
								
				state = REACHABLE_STATE.NO;
				details = Tracker.res.getString("Duplicate_IP");
				recommendation = Tracker.res.getString("Resolve_IP_Conflict");
				
				if(trk1 instanceof VantageIonInfo) {
					VantageIonInfo viT = (VantageIonInfo) trk1;
					viT.setWiredReachable(state.ordinal());	
					viT.setWiredReachableDetails(details);
					viT.setWiredReachableRecommendation(recommendation);
				}
				if(trk1 instanceof CypherInfo) {
					CypherInfo ciT = (CypherInfo) trk1;
					ciT.setReachable(state.ordinal());
					ciT.setReachableDetails(details);
					ciT.setReachableRecommendation(recommendation);
				}
			}
		}
	}

}
