/*
 * Enables ADB when it is off and records in the pcsync preferences that it did so, then waits for
 * the pcc_is_on flag in the same file to become true. A background thread polls that flag once a
 * second for about a minute, or until an ACT_STOP_DETECT broadcast sets ifStop. The result is
 * posted to handler, which broadcasts ACT_PCC_ON or ACT_PCC_OFF on the main thread and stops the
 * service. When the flag is true, the PCSyncSettings activity is also launched.
 */
package com.htc.android.psclient;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

public class UsbStartAdbService extends Service {
    private static final String TAG = "UsbStartAdbService";
    
    public static final String ACT_START = "com.htc.android.psclient.START_DETECTING_PCC";
    public static final String ACT_STOP_DETECT = "com.htc.android.psclient.STOP_DETECT";
    public static final String ACT_PCC_ON = "com.htc.android.psclient.PCC_ON";
    public static final String ACT_PCC_OFF = "com.htc.android.psclient.PCC_OFF";
    
    public static final String NAME_SHARED_PREFS = "pcsync";
    public static final String KEY_ADB_START_BY_ME = "adb_start_by_me";
    public static final String KEY_PCC_IS_ON = "pcc_is_on";
    
    /**
     * Maximum number of one-second polls after the initial one-second delay.
     */
    private static final int PCC_DETECTING_TIMEOUT = 60;
    
    private static final int PCC_ON = 0;
    private static final int TIMEOUT = 1;

    private static final String PCC_DETECTING_THREAD = "PCC_DETECTING_THREAD";
    
    private ConnectStatusReceiver mConnectStatusReceiver;
    private Thread detectingThread;
    /**
     * Written by the receiver on the main thread and read by the polling thread; volatile makes
     * the write visible to the loop without locking.
     */
    private volatile boolean ifStop;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d( TAG, ">onStart()" );
        
        //
        // Enable ADB
        //
        enableAdb();
        
        //
        // Register listener
        //
        mConnectStatusReceiver = new ConnectStatusReceiver();
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACT_STOP_DETECT);
        registerReceiver(mConnectStatusReceiver, filter);
        
        //
        // Detecting PCC connection
        //
        ifStop = false;
        if(!isPccOn()) {
            detectingThread = new Thread( new Runnable() {
                public void run() {
                    int cnt = 0;
                    try {
                        Thread.sleep(1000);
                        
                        // Worst case is the 1 s initial sleep plus 60 polls of 1 s each, about 61
                        // s, with cnt ending at 60.
                        while ( !isPccOn() && !ifStop && cnt < PCC_DETECTING_TIMEOUT ) {
                            Log.d(TAG, "PCC is not ON. " + cnt );
                            cnt ++;
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException e) {}
                    
                    // The flag is read again after the loop, so an early stop or an interrupt
                    // still reports PCC_OFF unless the flag turned true meanwhile.
                    if( !isPccOn() ) {
                        Log.d(TAG, "PCC is OFF. " + cnt );
                        handler.sendEmptyMessage(TIMEOUT);
                    } else {
                        Log.d(TAG, "PCC is ON. " + cnt );
                        handler.sendEmptyMessage(PCC_ON);
                        
                        // Launched from the polling thread, independently of the handler message
                        // just posted.
                        launchPCSCUI();
                    }
                }
            }, PCC_DETECTING_THREAD );
            
            detectingThread.start();
        } else {
            Log.d(TAG, "PCC is ON already. ");
            
            handler.sendEmptyMessage(PCC_ON);
            
            launchPCSCUI();
        }
    }
    
    private void launchPCSCUI() {
        Log.d( TAG, "Launch PCSC UI" );
        
        Intent intent = new Intent( Intent.ACTION_MAIN );
        intent.setClassName("com.htc.android.psclient", "com.htc.android.psclient.PCSyncSettings");
        // A service has no activity task of its own, so NEW_TASK is needed to start an activity
        // from this context.
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        startActivity(intent);
    }
    
    private boolean isPccOn() {
        // Re-read on every call, so each poll sees the latest stored value; a missing key counts
        // as off.
        SharedPreferences pref = getSharedPreferences( NAME_SHARED_PREFS, Context.MODE_PRIVATE );
        
        return pref.getBoolean( KEY_PCC_IS_ON, false );
    }
    
    private void enableAdb() {
        //
        // Enable ADB, retrying while adbd is still stopped
        //
        boolean enabled = (Settings.Secure.getInt(getContentResolver(), Settings.Secure.ADB_ENABLED, 0) != 0);
        // Only when ADB is off does the service write the setting and mark KEY_ADB_START_BY_ME; if
        // ADB is already on, that flag is left as it was.
        if ( !enabled ) {
        	PCCDetectingStatus.ignoreDisconnect = true;
        	Thread th = new Thread(new Runnable() {
        		@Override
        		public void run() {
        			int count = 0;
        			try {
	        			// Writes ADB_ENABLED=1 at least once, then repeats every 200 ms while the
	        			// init.svc.adbd property reads stopped, for at most three writes (about
	        			// 600 ms).
	        			do {
	        				Settings.Secure.putInt(getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
	        				count++;
	        				Log.d(TAG, "Enable adb before sleep: count:" + count);
	        				Thread.sleep(200);
	        				Log.d(TAG, "Enable adb after sleep: count:" + count);
	        			} while (SystemProperties.get("init.svc.adbd").equals("stopped") && count < 3);
        			} catch (InterruptedException ex) {
        			}
        		}
        	});
        	th.start();
            Log.d( TAG, "enable adb." );
            
            // Set right after the thread starts, without waiting for adbd to come up.
            setAdbStartByMe( this, true );
            Log.d( TAG, "StartByMe=true" );
        }
    }
    
    /**
     * Static so other components can set or clear the flag with their own Context; commit writes
     * synchronously.
     */
    public static void setAdbStartByMe( Context context, boolean setByMe ) {
        SharedPreferences prefs = context.getSharedPreferences( NAME_SHARED_PREFS, Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();
        
        editor.putBoolean( KEY_ADB_START_BY_ME, setByMe );
        
        editor.commit();
    }
    
    /**
     * Defaults to false when the key was never written.
     */
    public static boolean isAdbStartByMe( Context context ) {
        SharedPreferences prefs = context.getSharedPreferences( NAME_SHARED_PREFS, Context.MODE_PRIVATE );
        return prefs.getBoolean( KEY_ADB_START_BY_ME, false );
    }
    
    /**
     * Built with the no-argument Handler constructor while the service is constructed, so it uses
     * the main thread's Looper and handleMessage runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent();
            
            switch ( msg.what ) {
            case PCC_ON:
                intent.setAction(ACT_PCC_ON);
                
                sendBroadcast(intent);
                
                // Both outcomes stop the service after broadcasting, which leads to onDestroy
                // unregistering the receiver.
                stopSelf();
                
                break;
            case TIMEOUT:
                intent.setAction(ACT_PCC_OFF);
                
                sendBroadcast(intent);
                
                stopSelf();
                
                break;
            }
        }
    };

    private class ConnectStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any ACT_STOP_DETECT broadcast ends the polling loop at its next check, within about
            // a second.
            ifStop = true;
        }
    }
    
    @Override
    public void onDestroy() {
        // Matches the registration made in onStart.
        unregisterReceiver(mConnectStatusReceiver);
        super.onDestroy();
    }
}
