package com.meldeno.blackbox.smart;

/**
 * One row of the hotspot's client table (NetworkManager.getClientList): IP address, hardware
 * (MAC) address, device name and whether the address answered.
 */
public class ClientScanResult {

	private String IpAddr;
	private String HWAddr;
	private String Device;
	private boolean isReachable;

	public ClientScanResult(String ipAddr, String hWAddr, String device, boolean isReachable) {
		this.IpAddr = ipAddr;
		this.HWAddr = hWAddr;
		this.Device = device;
		this.isReachable = isReachable;
	}

	public String getIpAddr() {
		return IpAddr;
	}
}
