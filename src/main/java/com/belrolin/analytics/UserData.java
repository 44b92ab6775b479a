/*
 * Holds the collected device facts as public fields and hands the object to the game's proxy.
 * SendUserData passes this same instance, so the receiver reads the values the fields hold at that
 * moment.
 */
package com.belrolin.analytics;

/**
 * The device facts that AndroidUserData collects; sizes and RAM are in bytes, frequencies in kHz.
 */
public class UserData {
	public String 	brandName;
	public String 	manufacturerName;
	public String 	apiVersion;
	public boolean 	isRooted;
	public boolean 	isEmulator;
	public String 	cpuName;
	public String 	cpuNameSource;
	public String 	cpuVendor;
	public int 		maxCpuFrequency;
	public int 		minCpuFrequency;
	public long 	mainStorageFreeSize;
	public long 	mainStorageTotalSize;
	public long 	extendedStorageFreeSize;
	public long 	extendedStorageTotalSize;
	public String 	connectionCarrierName;
	public boolean 	isHeadphonesPlugged;
	public String 	timeZoneId;
	/**
	 * Taken when AndroidUserData is built: the test sets a different free RAM afterwards and still
	 * expects the first value.
	 */
	public long 	freeRamOnStartup;

	public void SendUserData(AndroidUserDataProxy proxy) {
		proxy.OnUserDataReceived(this);
	}
}
