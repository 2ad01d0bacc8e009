/*
 * On any broadcast it receives, starts ObexService on a background thread and writes the unplugged
 * HDMI state to a status file in the app's data directory. It then switches ADB off if ADB is on
 * and UsbStartAdbService reports that it turned ADB on itself. The ADB setting read after that
 * step is saved under both previous-status keys in the shared preferences, so both start from the
 * same boot-time value.
 */
package com.htc.android.psclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

//Starts ObexService and resets the HDMI and ADB state on boot
public class PSBootEventReceiver extends BroadcastReceiver
{
	public final static String NAME_SHARED_PREFS = "pcsync";
	public final static String KEY_PREVIOUS_ADB_STATUS_CONNECT = "previous_adb_status_connect";
	public final static String KEY_PREVIOUS_ADB_STATUS_DISCONNECT = "previous_adb_status_disconnect";

	private final String TAG = "PSBootEventReceiver";
	private final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	private final String ACTION_START_FROM_PHONEAPP = "com.htc.android.psclient.START_PCSC";

	private static final String PATH_HDMI_STATUS = "/data/data/com.htc.android.psclient/hdmi_status";
	private static final String PLUG = "PLUG";
	private static final String UNPLUG = "UNPLUG";
	
	private Context mContext;	
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		mContext = context;
		// The service start, file write and settings work run on a separate thread, so onReceive
		// returns without waiting for them; the thread reads the mContext field set just above.
		new Thread() {
			public void run() {
				Log.d(TAG, "START OBEX SERVICE.");
				mContext.startService(new Intent(mContext, ObexService.class));
				UpdateHDMIPlugStatus(false);
				boolean adb_enable = (Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) != 0);
				boolean isStartByMe = UsbStartAdbService.isAdbStartByMe(mContext);
				Log.d(TAG, "ADB Enable = " +adb_enable);
				Log.d(TAG, "ADB StartByMe = " +isStartByMe);
				if(adb_enable && isStartByMe){
					Log.d(TAG, "Turn off ADB in Settings.");										
					Settings.Secure.putInt(mContext.getContentResolver(),Settings.Secure.ADB_ENABLED, 0);
			    	UsbStartAdbService.setAdbStartByMe(mContext, false);
				}
				
				// The setting is read again instead of reusing adb_enable, so the stored value
				// reflects the switch-off above. For example, ADB enabled and started by this app
				// gives false, while ADB enabled by someone else stays true.
				boolean adbStatus = (Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) != 0);
				setBootupADBStatus(mContext, adbStatus);
			}
		}.start();
	}

	/**
	 * Update 2 keys for ADB status when boot-up
	 */
	public static void setBootupADBStatus(Context context, boolean bootupStatus){
		SharedPreferences preferences = context.getSharedPreferences(
				NAME_SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(KEY_PREVIOUS_ADB_STATUS_CONNECT, bootupStatus);
		editor.putBoolean(KEY_PREVIOUS_ADB_STATUS_DISCONNECT, bootupStatus);
		// commit() writes both keys in one synchronous step; when called from onReceive, this runs
		// on the worker thread.
		editor.commit();
	}
	
	private void setPermission(String name)  
    {  
        try  
        {     
            Runtime.getRuntime().exec(new String[] { "chmod", "644", name });        
        }catch(Exception e)  
        {          
        	e.printStackTrace();       
        }  
    }
	
	private void UpdateHDMIPlugStatus(boolean bPlug) {
		BufferedWriter bw = null;

		try {
			File oHdmiStatusFile = new File(PATH_HDMI_STATUS);
			// createNewFile leaves an existing file as it is, and FileWriter then truncates it, so
			// the file holds only PLUG or UNPLUG.
			oHdmiStatusFile.createNewFile();
			bw = new BufferedWriter(new FileWriter(oHdmiStatusFile));

			if (bPlug) {
				bw.write(PLUG);
			} else {
				bw.write(UNPLUG);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bw != null) {
				try {
					bw.close();
					// The mode change runs only after a successful close, because an IOException
					// from close skips it; 644 gives the owner read-write access and everyone else
					// read access.
					setPermission(PATH_HDMI_STATUS);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}	
}
