/*
 * Cleans up state left by an earlier run, then stops itself. onStart launches a worker thread that
 * does two things. It turns ADB off if this app had turned it on, and it writes status 0 into the
 * PCSync status provider. The worker then messages a handler, which calls stopSelf on the main
 * thread.
 */
package com.htc.android.psclient;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.htc.util.backup.PCSyncStatusProviderUtil;

/**
 * <p>Description: PCSync process initializing service</p>
 * 
 */
public class PCSyncInitializingService extends Service {

    private static final String TAG = "PCSyncInitializingService";
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
	    Log.d(TAG, "onStart()");
	    super.onStart(intent, startId);
	    
	    Thread th = new Thread() {
	        @Override
    	    public void run() {
	            recoverAdbStatus();
	            
	            Log.d(TAG, "reset InProgress flag in DB.");
	            resetInProgressFlag();
	            
	            // Stopping is posted through the handler, so stopSelf runs only after both cleanup
	            // steps have finished.
	            handler.sendEmptyMessage(0);
	        }
	    };
	    
	    th.start();
	}
	
	private Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        PCSyncInitializingService.this.stopSelf();
	    }
	};
	
	@Override
	public void onDestroy() {
	    Log.d(TAG, "onDestroy()");
	    super.onDestroy();
	}
	
	private void resetInProgressFlag() {
	    setBRInProgress(false);
	}
	
	/**
     * Set "Data Backup/Restore" progress run status.
     * @param isRun if flag is true then set status to 1 else set status to 0.
     */
    private void setBRInProgress(boolean isRun) {
        
        int status = (isRun) ? 1 : 0;
        
        ContentResolver cr = this.getContentResolver();
        Cursor cursor = cr.query(PCSyncStatusProviderUtil.CONTENT_URI, null, null, null, null);
        ContentValues values = new ContentValues();
        values.put("status", status);
        
        // If the table is empty, its first row is inserted; otherwise every row is updated,
        // because the update passes no selection.
        if ( cursor.getCount() == 0 ) {
            cr.insert(PCSyncStatusProviderUtil.CONTENT_URI, values);
        } else {
            cr.update(PCSyncStatusProviderUtil.CONTENT_URI, values, null, null);
        }
        cursor.close();
    }
    
    // Power off illegal opened ADB in Settings
    private void recoverAdbStatus() {
        
        // A missing setting reads as 0, which means disabled.
        boolean enable = (Settings.Secure.getInt(this.getContentResolver(), "adb_enabled", 0) != 0);
        boolean startByMe = UsbStartAdbService.isAdbStartByMe(this);
        
        Log.d(TAG, "ADB Enable = " + enable);
        Log.d(TAG, "ADB StartByMe = " + startByMe);
        // ADB is turned off only when it is on and marked as started by this app, so a user's own
        // ADB setting is left alone; the marker is then cleared.
        if ((enable == true) && (startByMe == true)) {// ADB is turned on by me
            // Killed abnormally
            Log.d(TAG, "Turn off ADB in Settings.");
            Settings.Secure.putInt(this.getContentResolver(), "adb_enabled", 0);
            UsbStartAdbService.setAdbStartByMe(this, false);
        }
    }
}
