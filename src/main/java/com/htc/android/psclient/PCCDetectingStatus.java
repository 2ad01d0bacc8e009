/*
 * Holds two process-wide static flags that classes share without synchronization.
 */
package com.htc.android.psclient;

public class PCCDetectingStatus {
	// flag shows if disconnect intent received during PCC detecting
	public static boolean isDetecting = false;
	public static boolean ignoreDisconnect = false;
}
