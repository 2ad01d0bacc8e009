/*
 * Plain holder of device settings with defaults: a 16 KB (16384-byte) message limit, device type
 * phone, UTC times and number-of-changes support on, and large objects off.
 */
package com.htc.android.psclient.syncml.core;

/**
 * Device information sent in package 1. Null strings are filled in by the session when the
 * DevInf is written.
 */
public class DevConfig {
	public int maxMsgSize = 16 * 1024;
	public String manufacturer;
	public String model;
	public String oem;
	public String firmware;
	public String software;
	public String hardware;
	public String deviceID;
	public String deviceType = "phone";
	public boolean utc = true;
	public boolean largeObjSupport = false;
	public boolean numChangeSupport = true;
}
