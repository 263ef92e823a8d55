package smx.tracker;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FindTrackers {
	/**
	 * Size of each receive buffer. A reply longer than 300 bytes is cut to fit, and a shorter one
	 * leaves trailing zero bytes in the string built from the buffer, which later trim() calls
	 * strip.
	 */
	public final static int PACKET_LENGTH = 300;
	/**
	 * Receive timeout in milliseconds. A listener stops only after a full second passes with no
	 * packet, so a steady stream of replies keeps it listening.
	 */
	public final static int TIMEOUT = 1000;
	public final static int PORT = 4000;
	public final static int MULTICAST_TTL = 32;
	
	/**
	 * The legacy query goes to OLD_GROUP on OLD_PORT and the V2 queries go to NEW_GROUP on
	 * NEW_PORT. The same port is used both to send the query and to receive the replies.
	 */
	public final static int OLD_PORT = 4000;
	public final static String OLD_GROUP = "224.0.0.40";
	public final static int NEW_PORT = 54000;
	public final static String NEW_GROUP = "239.0.0.40";
	
	/**
	 * Only packets whose text starts with one of these two prefixes are kept. The prefix lengths
	 * also decide where field parsing begins, which is one character past the prefix.
	 */
	protected final static String OLD_RESP = "Tracker IP Resp";
	protected final static String NEW_RESP = "TrackerV2 network response";
	
	public static String LEGACY_BROADCAST_NAME = "Legacy_Broadcast";	
	public static String WIRED_BROADCAST_NAME = "Wired_Broadcast";
	public static String WIFI_BROADCAST_NAME = "WiFi_Broadcast";
	
	/**
	 * Each entry holds, in order: the response text with newlines removed, the local card's IPv4
	 * string, its dotted subnet mask, its NetworkInterface, the name of the receiving thread, and
	 * a Boolean card-match flag. getTrackerInfo reads indexes 0 to 4 by position.
	 */
	private Vector<Object[]> dpVectorList = new Vector<Object[]>(10);
	private Vector<NetworkCardInfo> NICAddrs = new Vector<NetworkCardInfo>(10);

	private PrintWriter debugWriter = null;
	private boolean findReachableTrks = true;
	
	public static final int NO_WIFI = 0;
	public static final int WIFI_ON = 1;
	public static final int WIFI_OFF = 2;
	
	/**
	 * Filled by sortNetworkCards with the cards that produced at least one listed tracker, and
	 * returned as the second element of findTrackers' result.
	 */
	Vector<NetworkCardInfo> networkCardsList = new Vector<NetworkCardInfo>(10);
	
	String serialNum = "";
	
	/**
	 * Seconds findTrackers waits on the latch for the listener threads.
	 */
	private int THREAD_TIMEOUT = 10;
	
	public FindTrackers(PrintWriter debugWriter) {
		this(debugWriter, "", false);
	}

	public FindTrackers(PrintWriter debugWriter, String serialNum, boolean findReachableTrks) {
		this.debugWriter = debugWriter;
		this.serialNum = serialNum;
		this.findReachableTrks = findReachableTrks;
	}

	/**
	 * Runs one discovery with no debug output, keeping only serials ending in "1119". The timings
	 * and the result size are computed, and any exception is ignored.
	 */
	public static void main(String[] args) {
		try {
			FindTrackers findTrackerClass = new FindTrackers(null, "1119", false);
			
			long start = System.currentTimeMillis();
			Vector trackerInfoList[] = findTrackerClass.findTrackers();
			long end = System.currentTimeMillis();
			
			Vector<TrkInfo> trkInfoList = (Vector<TrkInfo>) trackerInfoList[0];
			int size = trkInfoList.size();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Gathers the cards, launches three query kinds per card, waits for them, then parses the
	 * replies. Throws IOException when no up, non-loopback IPv4 address exists.
	 */
	public Vector[] findTrackers() throws Exception {
		dpVectorList.clear();
		
		Vector<NetworkCardInfo> NICAddrs = getNICsHostAddressesAndSubNets();
		
		int size = NICAddrs.size();
		if(size == 0) {
			throw new IOException();
		}
		
		
		logLine("NUm Cards: " + size);
		logLine("-----------------------------------------------------------------");
		
		int threads = 3; //old, wired, wireless.
		// One count per listener thread. Each of the three tasks below starts one thread per card,
		// and each thread counts down once when done, so 2 cards give a count of 6.
		CountDownLatch countdownlatch = new CountDownLatch(threads * size);
		
		ExecutorService pool = Executors.newFixedThreadPool(threads);
		
		pool.submit(new Runnable() {
			public void run() {
				try {
					String oldMsg = "Tracker IP Address Identification";
					InetAddress OldInetAddress = InetAddress.getByName(OLD_GROUP);
					int o_port = OLD_PORT; 
					
					findTrackersThreads(oldMsg, OldInetAddress, o_port, NICAddrs, "", LEGACY_BROADCAST_NAME,  countdownlatch);
				} catch (IOException e) {
				}
			}
		});
		
		pool.submit(new Runnable() {
			public void run() {
				try {
					String newMsg = "TrackerV2 network command all get eth1";
					InetAddress groupAddress = InetAddress.getByName(NEW_GROUP);
					int o_port  = NEW_PORT;
					
					findTrackersThreads(newMsg, groupAddress, o_port, NICAddrs, "", WIRED_BROADCAST_NAME, countdownlatch);
				} catch (IOException e) {
				}
			}
		});		
		
		pool.submit(new Runnable() {
			public void run() {
				try {	
					String newMsgWifi = "TrackerV2 network command all get wlan0";
					InetAddress groupAddress = InetAddress.getByName(NEW_GROUP);
					int o_port  = NEW_PORT;
					
					findTrackersThreads(newMsgWifi, groupAddress, o_port,	NICAddrs, "", WIFI_BROADCAST_NAME, countdownlatch);
				} catch (IOException e) {
				}
			}
		});
		
		// The pool tasks only start daemon threads and return at once, so the pool terminates
		// quickly. The real wait for replies happens on the latch below.
		pool.shutdown();
		while(!pool.isTerminated());
		
		try {
			// Returns when every listener has counted down or after THREAD_TIMEOUT seconds,
			// whichever comes first. If a task fails before starting its threads, for example when
			// the group lookup throws, the count cannot reach zero and the full timeout elapses.
			// Replies collected by then are still parsed.
			countdownlatch.await(THREAD_TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			if(debugWriter != null)
				e.printStackTrace(debugWriter);
		}
		
		logLine("Done waiting for all threads");
		
		
		// Parsing reads dpVectorList, so it has to come after the wait above.
		Vector trkInfoVector = getTrackerInfo(serialNum, NICAddrs);
		
		Vector trackerInfoList[] = new Vector[2];
		trackerInfoList[0] = trkInfoVector;
		trackerInfoList[1] = networkCardsList;
		return trackerInfoList;
	}
	
		
	/**
	 * Sequential variant that queries each card in turn on the calling thread, with no latch.
	 */
	private void findTrackers(String msg, InetAddress group, int port, Vector<NetworkCardInfo> NICAddrs, String expectedCard, String NICName) throws IOException {
		int size = NICAddrs.size();
		for (int i = 0; i < size; i++) {
			findTrackersAndAddToList(NICAddrs, msg, group, port, expectedCard, NICName, i);
		}
	}
	
	/**
	 * Starts one daemon thread per card. The thread name is NICName plus a 1-based card index, for
	 * example "Wired_Broadcast_2" for the second card, and that name later tags every reply the
	 * thread collects.
	 */
	private void findTrackersThreads(String msg, InetAddress group, int port, Vector<NetworkCardInfo> NICAddrs, String expectedCard, String NICName, CountDownLatch countdownlatch) throws IOException {
		int size = NICAddrs.size();
		for (int i = 0; i < size; i++) {
			new FindTrackerThread(msg, group, port, NICAddrs, expectedCard, NICName + "_" + (i + 1), i, countdownlatch);
		}
	}
	
	/**
	 * Runnable whose constructor starts its own daemon thread, so creating an instance is enough
	 * to begin the query. Daemon status keeps a lingering listener from holding the JVM open.
	 */
	private class FindTrackerThread implements Runnable {
		InetAddress group;
		String msg;
		int port;
		Vector<NetworkCardInfo> NICAddrs;
		String wifiCardName;
		String threadName;
		int index;
		CountDownLatch latch;
		
		public FindTrackerThread(String msg, InetAddress group, int port, Vector<NetworkCardInfo> NICAddrs, String expectedCard, String threadName, int index, CountDownLatch latch) {
			this.msg = msg;
			this.group = group;
			this.port = port;
			this.NICAddrs = NICAddrs;
			this.index = index;
			this.threadName = threadName;
			this.wifiCardName = expectedCard;
			this.latch = latch;
			
			Thread t = new Thread(this, this.threadName);
			t.setDaemon(true);
			t.start();
		}
		
		public void run() {
			String ThreadName = Thread.currentThread().getName();
			// Passes the thread's name where NICName is expected, so each stored entry records
			// which query kind and card received it.
			findTrackersAndAddToList(NICAddrs, msg, group, port, wifiCardName, ThreadName, index);
			
			// Counts down only after findTrackersAndAddToList returns normally, which includes the
			// case where an IOException was swallowed inside it. This countdown is what lets
			// findTrackers stop waiting early.
			if(latch != null)
				latch.countDown();
		}
	}
	
	
	/**
	 * Sends msg from the card at index, then reads replies until one TIMEOUT passes without a
	 * packet, handing each reply to addToList. Any IOException from socket setup, send or receive
	 * ends the query for this card silently.
	 */
	private void findTrackersAndAddToList(Vector<NetworkCardInfo> NICAddrs, String msg, InetAddress group, int port, String expectedCard, String NICName, int index) {
		try {
			NetworkCardInfo nci = NICAddrs.elementAt(index);
			
			InetAddress srcInetAddr = nci.getIPAddress();
			String srcInetAddrStr = srcInetAddr.getHostAddress();
			srcInetAddrStr = srcInetAddrStr.substring(0, srcInetAddrStr.lastIndexOf("."));
			MulticastSocket msocket = sendPacket(msg, group, srcInetAddr, port);

			boolean timedOut = false; 
			while (!timedOut) {
				try {
					byte buf[] = new byte[PACKET_LENGTH];

					DatagramPacket dp = new DatagramPacket(buf, buf.length);
					msocket.receive(dp);

					if (dp != null) {
						addToList(srcInetAddrStr, dp, srcInetAddr.getHostAddress(), nci.getSubNet(), nci.getNetworkInterface(), expectedCard);
						dp = null;
					}
				} catch (SocketTimeoutException e) {
					timedOut = true;
				}
			}
			
			// Runs once the receive loop has timed out.
			msocket.leaveGroup(group);
			msocket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Filters a received packet and appends it to dpVectorList. It is synchronized because the
	 * listener threads for every card and query kind call it concurrently.
	 */
	private synchronized void addToList(String srcInetAddrStr, DatagramPacket dp, String hostAddress, String subNet, NetworkInterface ni, String Expcard) {
		boolean match = false;
		// The caller has already cut one octet, so this leaves the first two, for example
		// "192.168".
		srcInetAddrStr = srcInetAddrStr.substring(0, srcInetAddrStr.lastIndexOf("."));
		
		// Decodes the whole 300-byte buffer with the platform charset, not only the dp.getLength()
		// bytes received.
		String data = new String(dp.getData());
		
		if(data.startsWith(OLD_RESP) || data.startsWith(NEW_RESP)) {
			// match is true only when the receiving card's display name equals the expected-card
			// string passed down by the caller.
			if (Expcard.equals(ni.getDisplayName())) {
				match = true;
			}
			
			logLine(data.replaceAll("\n", "").trim());
			
			// V2 replies that report a failure or a bad command are logged above but not stored.
			if(data.startsWith(NEW_RESP) && (data.contains("Fail") || data.contains("Invalid Format"))) {
				return;
			}
			
			boolean sameNetwork = false;
			String trkIPAddr;
			try {
				// A reply whose IP field cannot be extracted is dropped here rather than ending
				// the listener thread.
				trkIPAddr = getTrackerIpAddress(data);
			} catch (NumberFormatException e) {
				return;
			} catch (IndexOutOfBoundsException e) {
				return;
			}
			
			// When reachability filtering is off, or the tracker reports no IP, the reply is kept
			// regardless of addresses.
			if (!findReachableTrks || trkIPAddr.equals("None")) {
				sameNetwork = true;
			} else {
				int lastDot = trkIPAddr.lastIndexOf(".");
				if (lastDot >= 0) {
					String trkSubnet = trkIPAddr.substring(0, lastDot);
					int subnetDot = trkSubnet.lastIndexOf(".");
					if (subnetDot >= 0 && srcInetAddrStr.equals(trkSubnet.substring(0, subnetDot))) {
						sameNetwork = true;
					}
				}
			}
			
			if (sameNetwork) {
				data = data.replaceAll("\n", "");
				
				dpVectorList.add(new Object[]{ 
						data, 
						hostAddress, 
						subNet,
						ni, 
						Thread.currentThread().getName(),
						match
					});
			}
		
		}
	}
	
	/**
	 * Collects one NetworkCardInfo per IPv4, non-loopback address on each interface that is up. A
	 * card with two IPv4 addresses therefore yields two entries and is queried twice.
	 */
	private Vector<NetworkCardInfo> getNICsHostAddressesAndSubNets() throws SocketException {
		NetworkInterface ni;
		Enumeration addrs = null;
		InetAddress inetAddr = null; 
		String subNet = null;
		
		logLine("-----------------------------------------------------------------");
		
		Vector<NetworkCardInfo> NICAddrs = new Vector<NetworkCardInfo>(10, 1);
		
		try {
			Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces.hasMoreElements()) {
				ni = (NetworkInterface)interfaces.nextElement();
				
				if(!ni.isUp()) { continue; }
				
				addrs = ni.getInetAddresses();
				while(addrs.hasMoreElements()) {
					inetAddr = (InetAddress)addrs.nextElement();
					if(inetAddr instanceof Inet6Address) { continue; }
					
					if(!inetAddr.isLoopbackAddress()) {
						// The prefix length is taken from the interface's first listed
						// InterfaceAddress and applied to every IPv4 address of that interface.
						subNet = getSubnetMask(ni.getInterfaceAddresses().get(0).getNetworkPrefixLength());
						
						NICAddrs.addElement(new NetworkCardInfo(inetAddr, subNet, ni));
					}
				}
			}
		} catch (SocketException e) {
			throw e;
		}
		
		return NICAddrs;
	}

	/**
	 * Opens a multicast socket bound to port, sends msg to the group through the card at inetAddr,
	 * and returns the socket for the caller to read replies from and close.
	 */
	private MulticastSocket sendPacket(String msg, InetAddress group, InetAddress inetAddr, int port) throws IOException {
		MulticastSocket msocket;
		msocket = new MulticastSocket(port);
		msocket.setLoopbackMode(false);
		msocket.setTimeToLive(MULTICAST_TTL);
		// Fixes the outgoing interface to this card's address, so each card's query leaves through
		// that card.
		msocket.setInterface(inetAddr);
		// Joining the group before sending lets the socket receive replies addressed to the group.
		msocket.joinGroup(group);
		

		// msg.length() counts chars, which equals the byte count here because the query strings
		// are ASCII.
		DatagramPacket sendPack = new DatagramPacket(msg.getBytes(), msg.length(), group, port);
		msocket.send(sendPack);	
		
		// Set after sending, so it governs only the receive loop in findTrackersAndAddToList.
		msocket.setSoTimeout(TIMEOUT); //WAIT FOR X MILLIS OR EXCEPTION OCCURS
		return msocket;
	}
	
	/**
	 * Returns the tracker's IP field from a reply, or "" when the reply has too few fields. A
	 * legacy reply is first normalized by getLegacyTrkInfo, where the IP is the second comma
	 * field. In a V2 reply the IP is the fifth space-separated token after the prefix.
	 */
	private String getTrackerIpAddress(String response) {
		String trkIPAdd = "";
		
		if(response.startsWith(OLD_RESP)) {
			
			String legacyTrkInfoStr = getLegacyTrkInfo(response, OLD_RESP);
							
			String[] trkInfoStr_tokens = legacyTrkInfoStr.substring(OLD_RESP.length()+1, legacyTrkInfoStr.length()).split(",");

			if (trkInfoStr_tokens.length > 1) {
				trkIPAdd = trkInfoStr_tokens[1].trim();
			}
		} else if (response.startsWith(NEW_RESP)) {	
			String[] trkInfoStr_tokens = response.substring(NEW_RESP.length()+1, response.length()).split(" ");
			if (trkInfoStr_tokens.length > 4) {
				trkIPAdd = trkInfoStr_tokens[4];		
			}
		}
		
		return trkIPAdd;
	}

	private String getSubnetMask(int prefixLength) {
		int shiftby = 0xffffffff << (32-prefixLength);
		
		byte[] address = {
				(byte)((shiftby & 0xff000000) >> 24),(byte)((shiftby & 0x00ff0000) >> 16)
				,(byte)((shiftby & 0x0000ff00) >> 8),(byte)(shiftby & 0x000000ff)
		};
		
		// & 0xff turns each signed byte back into 0 to 255, so 0xff prints as 255 rather than -1.
		return "" + (address[0] & 0xff) + "." + (address[1] & 0xff) + "." + (address[2] & 0xff) + "." + (address[3] & 0xff);
	}
	
	private void logLine(String line) {
		if(debugWriter != null) {
			debugWriter.println(line);
		}
	}
	
	private Vector<TrkInfo> getTrackerInfo(Vector<NetworkCardInfo> NICAddrs) throws Exception {
		return getTrackerInfo(null, NICAddrs);
	}
	
	/**
	 * Parses every stored reply into a TrkInfo and keeps one wired and one WiFi entry per serial,
	 * then appends the legacy entries. It then records the cards used, filters by serialNum suffix
	 * and runs the reachability check on what remains. The serialNum parameter, not the field,
	 * drives the filter.
	 */
	private Vector<TrkInfo> getTrackerInfo(String serialNum, Vector<NetworkCardInfo> NICAddrs) throws Exception {
		logLine("---------------------------------------------------------------");
		
		int size = dpVectorList.size();
		// Maps each parsed TrkInfo to its integer serial, which the grouping below relies on.
		Map objTM = new HashMap();
		for(int x = 0; x < size; x++) {
			Object[] dpObjArr = dpVectorList.get(x);
			
			String src_IPAddr = (String)dpObjArr[1];
			String src_Subnet = (String)dpObjArr[2];
			String trackerResponse = (String)dpObjArr[0];
			
			if(trackerResponse.startsWith(NEW_RESP) || trackerResponse.startsWith(OLD_RESP)){
				try {
				if(trackerResponse.startsWith(OLD_RESP)) {
					String legacyTrkInfoStr = getLegacyTrkInfo(trackerResponse, OLD_RESP);
					
					// After the normalized prefix and comma, the tokens are serial, IP and mask,
					// optionally followed by WiFi state, WiFi address and remainder. At least
					// three tokens are needed to build an entry.
					String[] trkInfoStr_tokens = legacyTrkInfoStr.substring(OLD_RESP.length()+1, legacyTrkInfoStr.length()).trim().split(",");
					
					String trk_srNum, trk_IPAddress = "", trk_IPMaddress = "", trk_WiFiState  = "";
					String wifi_Address = "", wifi_Mask = "";
					int wifi_State = NO_WIFI, wifi_found = 0;
					int mWiFi = 0;
					
					if (trkInfoStr_tokens.length > 2) {
						
						trk_srNum = trkInfoStr_tokens[0].trim();
						trk_IPAddress = trkInfoStr_tokens[1].trim();
						trk_IPMaddress = trkInfoStr_tokens[2].trim();
						
						if (trkInfoStr_tokens.length > 3) {
							trk_WiFiState = trkInfoStr_tokens[3].trim();
							
							/*** Check Tracker WiFi State ***/ 
							if (trk_WiFiState.equals("WIFI_ON") || trk_WiFiState.equals("WIFI_OFF")) {
								wifi_found = 1;
								wifi_State = trk_WiFiState.equals("WIFI_ON") ? WIFI_ON : WIFI_OFF;
							}
							
							/*** 
							 * IF WIFI ON, mark the tracker's WiFi as on
							 * ***/
							if (trk_WiFiState.equals("WIFI_ON")) {
								// mWiFi stays 0 unless the state is WIFI_ON, while wifi_found only
								// marks that a recognized state was present at all.
								mWiFi = wifi_State;
							}
							
							if (trkInfoStr_tokens.length > 4) {
								wifi_Address = trkInfoStr_tokens[4].trim();
							}
							
							if (trkInfoStr_tokens.length > 5) {
								wifi_Mask = trkInfoStr_tokens[5].trim();
							}
						}
						
						VantageIonInfo mobjTrackerInfo = new VantageIonInfo(trk_srNum, trk_IPAddress, trk_IPMaddress, wifi_State, wifi_Address, wifi_Mask,
									src_IPAddr, src_Subnet, (NetworkInterface)dpObjArr[3], (String)dpObjArr[4], (String)dpObjArr[0],
									TrkInfo.LEGACY_PACKET, wifi_found, mWiFi);
						
						// trk_srNum is the number produced by StringToLong. A value beyond int
						// range throws NumberFormatException here, which the catch below logs as
						// unparsable.
						objTM.put(mobjTrackerInfo, Integer.parseInt(trk_srNum));
					}
					
				} else if(trackerResponse.startsWith(NEW_RESP)) {
					int wifiCard = 0;
					
					// Tokens after the prefix: 0 serial, 1 card name, 2 found flag, 4 IP, 5 mask.
					// For wlan0 replies, 8 is success, 9 is broadcast and 10 is type, and index 11
					// onward holds key:value pairs. A short reply throws
					// IndexOutOfBoundsException, which is caught below.
					String trkInfoStr_ = trackerResponse.substring(NEW_RESP.length()+1, trackerResponse.length()).trim();
					
					int tmpindex = trkInfoStr_.indexOf(" ");
					
					String[] trkInfoStr_tokens = trkInfoStr_.split(" ");
					
					int trk_found = 1;
					// trk_found is 2 when token 2 is "True", otherwise 1.
					if(trkInfoStr_tokens[2].trim().equalsIgnoreCase("True") ) {
						trk_found = 2;
					}
						
					int tmpPacketType = TrkInfo.CYPHER_WIRED_PACKET;
					boolean success = false;
					boolean broadcastResp = false;
					
					String type = null;
					
					//response for the wifi card
					if (trkInfoStr_tokens[1].trim().equalsIgnoreCase("wlan0")) {
						// Any card name other than wlan0 is treated as a wired reply, so tokens 8
						// to 10 are read only for WiFi.
						wifiCard = 1;
						tmpPacketType = TrkInfo.CYPHER_WIFI_PACKET;
						
						if (trkInfoStr_tokens[8].trim().equalsIgnoreCase("True")) {
							success = true;
						}
						
						if (trkInfoStr_tokens[9].trim().equalsIgnoreCase("True")) {
							broadcastResp = true;
						}
						
						if (trkInfoStr_tokens.length > 10 && !trkInfoStr_tokens[10].trim().equalsIgnoreCase("None")) {
							type = trkInfoStr_tokens[10].trim();
						}
					}
					
					String ssid = "";
					boolean wifiState = false;
					String moreType = "";
					boolean enet1 = true, sessions = true;
					boolean hasMoreInfo = false;
					int serialType = 0;
					
					int moreInfoIndex = 11;
					
					// Unknown keys and items without a colon are ignored, and absent keys keep
					// their defaults; for example, enet1 and sessions default to true.
					if(trkInfoStr_tokens.length > moreInfoIndex) {
						hasMoreInfo = true;
						
						for(int y = moreInfoIndex; y < trkInfoStr_tokens.length; y++) {
							String[] keyValues = trkInfoStr_tokens[y].split(":");
							if(keyValues.length > 1) {
								String key = keyValues[0];
								if(key.equalsIgnoreCase("ssid")) {
									ssid = keyValues[1];
								} else if(key.equalsIgnoreCase("wifi_state")) {
									wifiState = keyValues[1].equalsIgnoreCase("up");
								} else if(key.equalsIgnoreCase("type")) {
									moreType = keyValues[1];
								} else if(key.equalsIgnoreCase("enet1")) {
									enet1 = keyValues[1].equalsIgnoreCase("1");
								} else if(key.equalsIgnoreCase("sessions")) {
									sessions = keyValues[1].equalsIgnoreCase("1");
								} else if(key.equalsIgnoreCase("serial_type")) {
									// A non-numeric serial_type throws NumberFormatException, so
									// the whole reply is skipped.
									serialType = Integer.parseInt(keyValues[1]);
								}
							}
						}
					}

					CypherInfo cypherInfoObj = new CypherInfo(trkInfoStr_tokens[0].trim(),
							trkInfoStr_tokens[4].trim(), trkInfoStr_tokens[5].trim(), trk_found,
							broadcastResp, type, success,
							src_IPAddr, src_Subnet, (NetworkInterface)dpObjArr[3], (String)dpObjArr[4], (String)dpObjArr[0],
							ssid, wifiState, moreType, enet1, hasMoreInfo, sessions,
							tmpPacketType, 2, wifiCard, serialType);
					
					objTM.put(cypherInfoObj, Integer.parseInt(trkInfoStr_tokens[0].trim()));
					
				} 
				} catch (NumberFormatException e) {
					logLine("Skipping unparsable response: " + trackerResponse.trim());
				} catch (IndexOutOfBoundsException e) {
					logLine("Skipping unparsable response: " + trackerResponse.trim());
				}
			}
		}
		
		//GROUP BY SERIAL NUMBER
		Map objTM1 = new HashMap();
		
		// Inverts objTM into serial mapped to a list of every TrkInfo for that serial, so the
		// wired, WiFi and legacy replies from one tracker end up together.
		Iterator it = objTM.entrySet().iterator();
		while(it.hasNext()) {
			Entry val = (Entry)it.next();
			TrkInfo objTrackerInfo = (TrkInfo)val.getKey();
			
			List trkInfoTM = null;
			
			if(objTM1.containsKey(val.getValue())) {
				trkInfoTM = (List)objTM1.get(val.getValue());
			} else{
				trkInfoTM = new ArrayList();
			}
			
			trkInfoTM.add(objTrackerInfo);
			objTM1.put(val.getValue(), trkInfoTM);
		}
		
		Vector<TrkInfo> trackerInfoList = new Vector<TrkInfo>();
		
		//LOGIC:
		//KEEP LEGACY TRACKERS APART, ADDED AFTER THE OTHERS.
		//CHECK IF ETHERNET AND WFI IS IN THE SAME SUB NET
		//IF YOU FIND A NETWORK CARD THAT IS IN THE SAME SUBNET, JUST ADD IT *DONT* CONSIDER ANY OTHER CARD
		Iterator itTM1 = objTM1.entrySet().iterator();
		// Legacy entries are keyed by serial string, so a later entry with the same serial
		// replaces an earlier one.
		Map legacyTrkInfoList = new HashMap();
		while(itTM1.hasNext()) {
			Entry val = (Entry)itTM1.next();
			List trkInfoList = (List)val.getValue();
			
			ArrayList cyhWiredList = new ArrayList();
			ArrayList cyhWiFiList = new ArrayList();
			
			int trksize = trkInfoList.size();
			for(int i = 0; i < trksize; i++) {
				TrkInfo trkInfo = (TrkInfo)trkInfoList.get(i);
				
				if(trkInfo.getPacketType() == TrkInfo.LEGACY_PACKET) {
					legacyTrkInfoList.put(trkInfo.getSrNum(), trkInfo);
				} else if(trkInfo.getPacketType() == TrkInfo.CYPHER_WIRED_PACKET) {
					cyhWiredList.add(trkInfo);
				} else if(trkInfo.getPacketType() == TrkInfo.CYPHER_WIFI_PACKET) {
					cyhWiFiList.add(trkInfo);
				}
			}
			
			ArrayList cyhWiredSameSubnet = new ArrayList();
			ArrayList cyhWiredDiffSubnet = new ArrayList();
			
			ArrayList cyhWiFiSameSubnet = new ArrayList();
			ArrayList cyhWiFiDiffSubnet = new ArrayList();
			
			int trksize2 = cyhWiredList.size();
			
			//SPLIT BY WHETHER THE TRACKER IS IN THE NETWORK CARD'S SUBNET
			for(int i = 0; i < trksize2; i++) {
				TrkInfo cypInfo = (TrkInfo)cyhWiredList.get(i);
				
				// Same subnet here means the first two masked octets agree, using the static check
				// below.
				boolean sameSubnet = checkIfIPaddressAreWithinSameSubnet(cypInfo.getIpAdd(), cypInfo.getIpMask(), cypInfo.getNetworkCardIpAdd(), cypInfo.getNetworkCardIpMask());
					
				if(sameSubnet) {
					cyhWiredSameSubnet.add(cypInfo);
				} else {
					cyhWiredDiffSubnet.add(cypInfo);
				}
			}
		
			int trksize3 = cyhWiFiList.size();
			for(int i = 0; i < trksize3; i++) {
				TrkInfo cypInfo = (TrkInfo)cyhWiFiList.get(i);
				
				boolean sameSubnet = checkIfIPaddressAreWithinSameSubnet(cypInfo.getIpAdd(), cypInfo.getIpMask(), cypInfo.getNetworkCardIpAdd(), cypInfo.getNetworkCardIpMask());
					
				if(sameSubnet) {
					cyhWiFiSameSubnet.add(cypInfo);
				} else {
					cyhWiFiDiffSubnet.add(cypInfo);
				}
			}
			
			
			//IF YOU FIND A NETWORK CARD THAT IS IN THE SAME SUBNET, JUST ADD IT *DONT* CONSIDER ANY OTHER CARD
			if(cyhWiredSameSubnet.size() > 0) {
				// Only the first candidate of each list is kept. List order follows HashMap
				// iteration of objTM, so among several same-subnet replies the one chosen is not
				// tied to arrival order.
				trackerInfoList.add((TrkInfo)cyhWiredSameSubnet.get(0));
			} else if(cyhWiredDiffSubnet.size() > 0) {
				trackerInfoList.add((TrkInfo)cyhWiredDiffSubnet.get(0));
			}
			
			if(cyhWiFiSameSubnet.size() > 0) {
				trackerInfoList.add((TrkInfo)cyhWiFiSameSubnet.get(0));
			} else if(cyhWiFiDiffSubnet.size() > 0) {
				trackerInfoList.add((TrkInfo)cyhWiFiDiffSubnet.get(0));
			}
			
		}
		
		// Legacy trackers are appended after all V2 entries, in HashMap iteration order.
		Iterator itLegacy = legacyTrkInfoList.entrySet().iterator();
		while(itLegacy.hasNext()) {
			Entry val = (Entry)itLegacy.next();
			trackerInfoList.add((TrkInfo)val.getValue());
		}
		
		
		// Runs before the serial filter, so networkCardsList covers every card that yielded any
		// tracker.
		sortNetworkCards(NICAddrs, trackerInfoList);
		
		int size2 = 0;
		Vector<TrkInfo> trkList = new Vector<TrkInfo>();
		
		int size1 = trackerInfoList.size();
		
		// An empty serialNum keeps every tracker.
		if(serialNum.equals("")) {
			trkList = trackerInfoList;
		} else {
			for(int i = 0; i < size1; i++) {
				
				TrkInfo trkInfo = trackerInfoList.get(new Integer(i));
				String srNumber = trkInfo.getSrNum();
				
				int lensrn = srNumber.length();
				int lensn = serialNum.length();
				int minLen = Math.min(lensrn, lensn);
				
				// Case-insensitive suffix match over the shorter of the two lengths. serialNum
				// "1119" keeps "20001119", since both end in "1119". A serial shorter than
				// serialNum is compared against serialNum's own ending.
				if(srNumber.substring(lensrn - minLen, lensrn).equalsIgnoreCase(serialNum.substring(lensn - minLen, lensn))) {
					trkList.add(trkInfo);
				}
			}
		}
		
		size2 = trkList.size();
		
		// TrackerReachable receives the filtered list together with networkCardsList.
		TrackerReachable trackerReach = new TrackerReachable(trkList, networkCardsList, debugWriter);
		trackerReach.checkIfTrackersReachable();
		
		return trkList;
	}
	
	/**
	 * Converts a legacy reply into "OLD_RESP,serial,IP,mask[,wifiState[,wifiAddr[,rest]]]" so it
	 * can be split on commas. After the first 16 characters, the fields are fixed 16-character
	 * slices, each trimmed.
	 */
	public static String getLegacyTrkInfo(String response, String OLD_RESP) {
		String trk_INFO = OLD_RESP + ",";
		//Fixed 16 character fields: IP address, IP mask, serial number, WiFi state, WiFi address, ...
		if(response.startsWith(OLD_RESP)) {
			int length = 16;
			int ti = 0;
			// Skips the prefix and the one character after it, since OLD_RESP is 15 characters
			// long.
			response = response.substring(16, response.length());
			String trkInfoStr_ = response;
			
			// ti++ is evaluated before length*ti on the right, so each call takes the slice
			// [16*ti, 16*(ti+1)) and advances ti. The third slice ends at 48.
			String ip_Addr = trkInfoStr_.substring(length*ti++, length*ti).trim();
			String ip_Mask = trkInfoStr_.substring(length*ti++, length*ti).trim();
			String SN = trkInfoStr_.substring(length*ti++, length*ti).trim();
			
			// The serial slice goes through StringToLong, so a dotted serial becomes one number.
			trk_INFO += StringToLong(SN) + "," + ip_Addr + "," + ip_Mask;
			
			String wifiOnOff = "";
			String wifi_Addr = "";
			
			if(trkInfoStr_.length() > (length*ti)) {
				// WiFi fields are read only when the text runs past the first three slices. A
				// shorter remaining slice makes substring throw, and callers catch that.
				String WifiOnOff = trkInfoStr_.substring(length*ti++, length*ti).trim().trim();
				trk_INFO += "," + WifiOnOff;
			
				if(WifiOnOff.equals("WIFI_ON") || WifiOnOff.equals("WIFI_OFF")) {
					int WIFI = WifiOnOff.equals("WIFI_ON") ? WIFI_ON : WIFI_OFF;
					// The address slice and the following slice are consumed only when the state
					// is WIFI_ON or WIFI_OFF, and anything after them is appended whole.
					String wifiAddr = trkInfoStr_.substring(length*ti++, length*ti).trim();
					trk_INFO += "," + wifiAddr;
					if(WifiOnOff.equals("WIFI_ON")) {
						wifi_Addr = wifiAddr;
					}
					
					// Advances ti past the next slice without adding it to the output.
					trkInfoStr_.substring(length*ti++, length*ti).trim();
					
					if(trkInfoStr_.length() > (length*ti)) {
						wifiOnOff = trkInfoStr_.substring(length*ti, trkInfoStr_.length()).trim();
						trk_INFO += "," + wifiOnOff;
					}
				}
			}
		} 
		
		
		return trk_INFO;
	}
	
	public static long StringToLong(String IP) {
        int nIP = 3;
        int ipParts[] = new int[4];
        int i = 0;
        double iDigit = 0;
        long lIP = 0;
        StringTokenizer st = new StringTokenizer(IP, ".");
        while (st.hasMoreTokens()) {
            ipParts[i++] = Integer.parseInt(st.nextToken());
        }
        for (i = 0; i < 4; i++) {
            iDigit = Math.pow(256, i);
            lIP += ipParts[nIP - i] * iDigit;
        }
        return lIP;
    }
	
	public static boolean checkIfIPaddressAreWithinSameSubnet(String trk_IpAdd, String trk_ipMask, String netw_IPaddr, String netw_IPmask) {
		boolean withinSameSubnet = false;
		
		if(trk_IpAdd.equalsIgnoreCase("None") || trk_ipMask.equalsIgnoreCase("None")) {
			return false;
		}
		
		String[] trk_IpAdd_tokens = trk_IpAdd.split("\\.");
		String[] netw_IPaddr_tokens = netw_IPaddr.split("\\.");
		String[] trk_ipMask_tokens = trk_ipMask.split("\\.");
		String[] netw_IPmask_tokens = netw_IPmask.split("\\.");
		
		int trk_length = trk_IpAdd_tokens.length;
		
		// Array length follows the tracker address, so the card address and both masks need at
		// least as many parts.
		int[] trkIpNmask = new int[trk_length];
		int[] netwIpNmask = new int[trk_length];
		
		String inIntStr = ""; String exInStr = "";
		for(int y = 0; y < trk_length; y++) {
			trkIpNmask[y] = (Integer.parseInt(trk_IpAdd_tokens[y])) & (Integer.parseInt(trk_ipMask_tokens[y]));
			netwIpNmask[y] = (Integer.parseInt(netw_IPaddr_tokens[y])) & (Integer.parseInt(netw_IPmask_tokens[y])); 
			
			inIntStr += trkIpNmask[y];
			exInStr += netwIpNmask[y];
			
			if(y < 3) {
				inIntStr += ".";
				exInStr += ".";
			}
			
		}
		
		//CHECK IPS, ONLY THE FIRST TWO MASKED OCTETS ARE COMPARED
		boolean severalMatch = true;
		for(int y = 0; y < 2; y++) {
			if(trkIpNmask[y] != netwIpNmask[y]) {
				severalMatch = false;
			}
		}
		if(severalMatch) {
			withinSameSubnet = true;
		}
		
		return withinSameSubnet;
	}
	
	private boolean checkIfIPaddressAreWithinSameSubnet(TrkInfo trkInfo) {
		return checkIfIPaddressAreWithinSameSubnet(trkInfo, trkInfo.getNetworkCardIpAdd(), trkInfo.getNetworkCardIpMask());
	}
	
	/**
	 * For a VantageIonInfo with WiFi on, compares the WiFi IP instead of the wired one, while
	 * still using the tracker's wired mask.
	 */
	private static boolean checkIfIPaddressAreWithinSameSubnet(TrkInfo trkInfo, String networkCardIpAdd, String networkCardIpMask) {
		String IPaddress = trkInfo.getIpAdd();
		String IPmask = trkInfo.getIpMask();
		
		if(trkInfo instanceof VantageIonInfo) {
			VantageIonInfo trk = (VantageIonInfo)trkInfo;
			if(trk.getWifiMode() == WIFI_ON) {
				IPaddress = ((VantageIonInfo)trkInfo).getWifiIp();
			}
		} else if(trkInfo instanceof CypherInfo) {
			//IF NONE WE DONT KNOW THE IP ADDR FOR WIRED
			if(IPaddress.equalsIgnoreCase("None") || IPmask.equalsIgnoreCase("None")) {
				return false;
			}
		}
		
		return checkIfIPaddressAreWithinSameSubnet(IPaddress, trkInfo.getIpMask(), networkCardIpAdd, networkCardIpMask);
	}
	
	/**
	 * Holds a reachability verdict with its detail text and suggested action.
	 */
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
	
	enum REACHABLE_STATE {
		NONE,
		YES,
		NO
	};
	
	/**
	 * Returns NO with "Duplicate IP" when another tracker with a different serial has the same
	 * wired IP as trkInfo, otherwise YES with "N/A". Legacy entries with WiFi on and Cypher WiFi
	 * replies are skipped as comparison targets.
	 */
	private ReachableInfo checkIfTrackersHaveSameIP(TrkInfo trkInfo, Vector<TrkInfo> trackerInfoList) {
		boolean sameIpFound = false;
		int size = trackerInfoList.size();
		
		String tracker1srnum = "";
		String trk1IPaddress = "";
		
		if(trkInfo instanceof VantageIonInfo) {
			tracker1srnum = ((VantageIonInfo)trkInfo).getSrNum();
			trk1IPaddress = ((VantageIonInfo)trkInfo).getIpAdd();
		} 
		
		if(trkInfo instanceof CypherInfo) {
			tracker1srnum = ((CypherInfo)trkInfo).getSrNum();
			trk1IPaddress = ((CypherInfo)trkInfo).getIpAdd();
		}
		
		for(int i = 0; i < size && !sameIpFound; i++) {
			TrkInfo tempObjTrkInfo = trackerInfoList.get(new Integer(i));
			
			String trk2srnum = "";
			String trk2IPaddress = "";
			
			if(tempObjTrkInfo instanceof VantageIonInfo) {
				VantageIonInfo tmpTrk = (VantageIonInfo)tempObjTrkInfo;
				if(tmpTrk.getWifiMode() == WIFI_ON) {//IF WIFI ON THEN DONT COUNT IT
					continue;
				}
				
				trk2srnum = tmpTrk.getSrNum();
				trk2IPaddress = tmpTrk.getIpAdd();
			}
			
			if(tempObjTrkInfo instanceof CypherInfo) {
				CypherInfo tmpTrk = (CypherInfo)tempObjTrkInfo;
				
				//DONT COUNT WIFI PACKETS
				if(tmpTrk.getPacketType() == TrkInfo.CYPHER_WIFI_PACKET) {
					continue;
				}
				
				trk2srnum = tmpTrk.getSrNum();
				trk2IPaddress = tmpTrk.getIpAdd();
			}
			
			if(tracker1srnum.equals(trk2srnum)) {
				continue;
			}
			
			if(trk1IPaddress.equals(trk2IPaddress)) {
				sameIpFound = true;
			}
		}
		
		// Evaluates to !sameIpFound.
		boolean isValid = true ? !sameIpFound : false;
		REACHABLE_STATE state = !isValid ? REACHABLE_STATE.NO : REACHABLE_STATE.YES;
		String details = !isValid ?  "Duplicate IP" : "N/A";
		String recommendation = !isValid ? "Resolve IP Conflict" : "N/A";
		
		return new ReachableInfo(state, details, recommendation);
	}
	
	/**
	 * Collects the distinct display names of the cards that produced a listed tracker, then
	 * appends each NetworkCardInfo from NICAddrs with one of those names to networkCardsList. The
	 * order follows HashMap iteration, and nothing is sorted.
	 */
	private void sortNetworkCards(Vector<NetworkCardInfo> NICAddrs, Vector<TrkInfo> trackerInfoList) {
		int trksize = trackerInfoList.size();
		Map nitMap = new HashMap();
		
		for(int i = 0; i < trksize; i++) {
			NetworkInterface trkNI = trackerInfoList.get(i).getNetworkInterface();
			if(trkNI != null) {
				if(!nitMap.containsKey(trkNI.getDisplayName())) {
					nitMap.put(trkNI.getDisplayName(), trkNI);
				}
			}
		}
		
		Iterator it = nitMap.entrySet().iterator();
		
		while(it.hasNext()) {
			Entry val = (Entry)it.next();
			String displayName = (String)val.getKey();
			
			for(int i = 0; i < NICAddrs.size(); i++) {
				NetworkCardInfo nci = NICAddrs.get(i);
				if(nci.getNetworkInterface().getDisplayName().equals(displayName)) {
					networkCardsList.add(nci);
				}
			}
		}
	}
}
