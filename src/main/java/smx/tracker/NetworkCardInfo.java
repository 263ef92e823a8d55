/*
 * Holds an IP address, its subnet text and the network interface it belongs to; the constructor
 * sets all three and the getters return them unchanged.
 */
package smx.tracker;

import java.net.InetAddress;
import java.net.NetworkInterface;

public class NetworkCardInfo {
	InetAddress ipAddr;
	String subnet;
	NetworkInterface ni;
	
	public NetworkCardInfo(InetAddress ipAddr, String subnet, NetworkInterface ni) {
		this.ipAddr = ipAddr;
		this.subnet = subnet;
		this.ni = ni;
	}
	
	public InetAddress getIPAddress() {
		return ipAddr;
	}

	public String getSubNet() {
		return subnet;
	}
	
	public NetworkInterface getNetworkInterface() {
		return ni;
	}
	
}
