/*
 * Static flags report which connection features are available: most return fixed values, while
 * disk-drive availability follows the external storage state.
 */
package com.htc.android.psclient.common;

import android.os.Environment;

public class PSCommon {

    public static boolean debug = true;
    
	public static String Sense_Version_2_0 = "2.0";

	public static final int pauseInterval = 1;

	public static boolean isChargeOnlyAvaliable() {
		return true;
	}

	public static boolean isHTCSyncAvaliable() {
		return true;
	}

	public static boolean isDiskDriveAvaliable() {
		// True when storage is mounted, mounted read-only, or shared over USB; any other state,
		// such as removed or unmounted, yields false.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) || Environment.MEDIA_SHARED.equals(state)) {
			return true;
		} else {
			return false;
		}		
	}

	public static boolean isInternetSharingAvaliable() {
		return true;
	}

	public static boolean isMediaSyncAvaliable() {
		return false;
	}

	public static boolean isWirelessModemAvaliable() {
		return false;
	}
	
	public static boolean isInternetPassThroughAvaliable(){
		// True only while Sense_Version_2_0 holds "1.6"; its initial "2.0" yields false.
		return "1.6".equals(Sense_Version_2_0);
	}
	
	

}
