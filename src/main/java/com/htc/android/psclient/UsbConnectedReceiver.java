/*
 * Tracks USB cable, server-startup, tethering, HDMI and hotspot broadcasts, and keeps the USB
 * connection mode in shared preferences and in an ongoing notification. onReceive reloads prefs
 * and context on every broadcast, drops repeated usb_status values through the static usbPrevType,
 * rebroadcasts the plug value, then passes the rest to a background thread. On connect it either
 * opens UsbConnectionSettings with a timed auto-close or, when the don't-ask preference is set,
 * applies the saved default mode through one of the enable methods. On disconnect it closes the
 * UI, rechecks the cable through a sysfs file, and stops services. The static flags
 * mObexServerStarted and mAtCommandServerStarted are set by ACTION_SERVER_STARTUP broadcasts and
 * polled by enableHtcSync, and a static ADB timer turns ADB off again when this app had turned it
 * on.
 */
package com.htc.android.psclient;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Environment;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Instance fields such as prefs, editor and mContext are refilled at the start of every onReceive,
 * while values that must carry from one broadcast to the next are static.
 */
public class UsbConnectedReceiver extends BroadcastReceiver
{
	private static final String TAG = "UsbConnectedReceiver";
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	/**
	 * Used only as a timed sleep: nothing here opens it, so each block call waits out its full
	 * timeout.
	 */
	private ConditionVariable pause = new ConditionVariable();
	/**
	 * Copy of the setup_wizard_has_run setting; 0 keeps the connect branch waiting before it shows
	 * any UI.
	 */
	private static int hasSetupWizRun;
	private Context mContext;
	private String buttonType;

	/**
	 * Set by launchUSBUI and cleared by closeUSBUI or INTENT_OPTION_CHANGED; a null value means no
	 * auto-close is pending.
	 */
	private Timer uiTimer;

	/**
	 * Milliseconds between setup wizard checks while the connect branch waits.
	 */
	private int usbWaitTime = 6000;
	/**
	 * Milliseconds the connection UI stays open before closeUSBUI is called with
	 * INTENT_CLOSE_BY_TIMEOUT.
	 */
	private long uiWaitTime = 10000;

	private String dontAsk = "dont_ask";
	private String prefName = "pimSyncPref";
	private String prevType = "previous_type";
	private String defaultConnectionType = "default_type";
	private String startNetworkSharing = "com.htc.android.startIS";
	private String startInternetPassThrough = "com.htc.android.start_IPT";

	/**
	 * Mode names are stored as values under prevType and defaultConnectionType and matched with
	 * equals in onReceive and getType, so changing a spelling stops saved values from matching.
	 */
	private String htcSync = "HTC Sync";
	private String disk = "Disk drive";
	private String networkSharing = "Mobile network sharing";
	private String mediaSync = "Media Sync";
	private String wirelessModem = "Wireless Modem";
	private String internetPassThrough = "Internet pass through";
	
	/**
	 * File name under /sys/devices/platform/msm_hsusb that isUsbConnected reads.
	 */
	private String usbCableConnect = "usb_cable_connect";
	private String INTENT_CLOSE_BY_USB_DISCONNECT = "INTENT_CLOSE_BY_USB_DISCONNECT";
	private String INTENT_CLOSE_BY_TIMEOUT = "INTENT_CLOSE_BY_TIMEOUT";
	private String INTENT_OPTION_CHANGED = "INTENT_OPTION_CHANGED";
	private String ACTION_MEDIASYNC = "com.htc.mpt.SYNC_FILE";
	public String INTENT_INTERNETPASSTHROUGH = "INTENT_INTERNETPASSTHROUGH";
	public String INTENT_NETWORKSHARING_OFF = "com.htc.android.ackISOFF";

	private String chargeOnly = "Charge Only";
	
    private boolean isDontAsk = false; 
    
    public static final int SERVER_STARTUP_FAIL = 0;
    public static final int SERVER_STARTUP_OK = 1;
    public static final int SERVER_TYPE_OBEX = 0;
    public static final int SERVER_TYPE_ATCOMMAND = 1;
    public static final String ACTION_SERVER_STARTUP = "com.htc.android.psclient.SERVER_STARTUP";
    public static final String KEY_PREVIOUS_ADB_STATUS_CONNECT = "previous_adb_status_connect";
    public static final String KEY_PREVIOUS_ADB_STATUS_DISCONNECT = "previous_adb_status_disconnect";
    public static final String KEY_SERVER_TYPE = "server_type";
    public static final String KEY_SERVER_STATUS = "startup_status";
    /**
     * One shared ADB reset timer for all receiver instances; startTimer replaces it and
     * cancelTimer clears it.
     */
    private static Timer mTimer = null;
    private static TimerTimeout mTimerTask = null;
    
    /**
     * Delay in milliseconds before TimerTimeout turns ADB off after a disconnect.
     */
    private static long WAIT_TIME = 3 * 1000;
    
    /**
     * Set from ACTION_SERVER_STARTUP results and read by the connect branch and by the polling
     * loop in enableHtcSync.
     */
    public static boolean mObexServerStarted = false;
    public static boolean mAtCommandServerStarted = false;
    
    /**
     * Starts at -1, so the first real usb_status value always counts as a change; an intent with
     * no usb_status extra also reads -1 and is dropped as a repeat while no other value has been
     * seen.
     */
    private static int usbPrevType = -1;
    private static int usbCurrentType = -1;
    
    public static final int BATTERY_PLUGGED_NONE = 0;
    public static String isHotspotEnabled = "isHotspotEnabled";
     
	public static String INTENT_HTCSYNC = "INTENT_HTCSYNC";
	public static String INTENT_DISK = "INTENT_DISK";
	public static String INTENT_NETWORKSHARING = "INTENT_NETWORKSHARING";
	public static String INTENT_MEDIASYNC = "INTENT_MEDIASYNC";
	public static String INTENT_WIRELESSMODEM = "INTENT_WIRELESSMODEM";
	public static String INTENT_BATTERY_CHANGE = "com.htc.usb.change";
	/**
	 * Set to true by INTENT_NETWORKSHARING_OFF; this class never sets it back.
	 */
	public static boolean isNSStopped = false;

    /**
     * Holds the text PLUG or UNPLUG written by UpdateHDMIPlugStatus.
     */
    private final static String PATH_HDMI_STATUS = "/data/data/com.htc.android.psclient/hdmi_status";
    private final static String PLUG = "PLUG";
    private final static String UNPLUG = "UNPLUG";
    
    /**
     * Bit tested in the HEADSET_PLUG state extra; for example, a state of 0x801 has this bit set
     * and counts as plugged.
     */
    private static final int BIT_HDMI_CABLE = 0x800;
    /**
     * Shared by the HEADSET_PLUG and hotspot branches for their int extras.
     */
    private static int state = 0;

    
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();

		prefs = context.getSharedPreferences(prefName, Context.MODE_WORLD_READABLE);
		editor = prefs.edit();
		
		// Read before the worker thread starts; it picks between showing the popup and silently
		// applying the default mode.
		isDontAsk = prefs.getBoolean(dontAsk, false);

		mContext = context;
		new MountStorage(context);
		
		Log.d(TAG, "action = " + action);
		
		// usb_status is handled in two stages: deduping and the rebroadcast run here on the
		// calling thread, and the mode handling runs in the thread below.
		if(action.equals("psclient.intent.action.usb_status")){		

			Log.d(TAG, "ACTION_BATTERY_CHANGED");
			
			usbCurrentType = intent.getIntExtra("usb_status", -1);

			Log.d(TAG, "usbCurrentType = " + usbCurrentType);
			
			// For example, two broadcasts that both carry the USB plug value in a row: the second
			// one stops here and repeats no work.
			if((usbCurrentType == usbPrevType)){
                Log.d(TAG, "Current type is same as previous, return!");
				return;
			}
			
			
			// Updated before the rebroadcast so the next identical value is dropped even if the
			// work below is still running.
			usbPrevType = usbCurrentType;

	        // Passes the raw usb_status value on under the extra name plugged.
	        mContext.sendBroadcast(new Intent(INTENT_BATTERY_CHANGE).putExtra("plugged", usbCurrentType));
	        Log.d(TAG, "send battery change plugged = " + usbCurrentType);
		}
		
		
		// Handle the broadcast off the main thread.
		Thread th = new Thread(new Runnable(){
			public void run(){			
				
				Intent i = null;
				
				// Connect path: only the BatteryManager USB plug value gets here; any other
				// nonzero value matches neither branch.
				if(action.equals("psclient.intent.action.usb_status")
				 && (usbCurrentType == BatteryManager.BATTERY_PLUGGED_USB)){
					
					Log.d(TAG,"USB Connected.");
					
					// While detection is running, the ObexService start and the timer cancel are
					// both skipped.
					if (!PCCDetectingStatus.isDetecting) {

						Log.d(TAG, "mObexServerStarted=" + mObexServerStarted);
						
						// Start ObexService to detect PC Companion
						if (!mObexServerStarted && ObexHelper.obexFinished) {
							Log.d(TAG, "Try to start ObexService.");
							mContext.startService(new Intent(mContext, ObexService.class));
						}
						
						// Stops an ADB reset that a recent disconnect scheduled, so reconnecting
						// within WAIT_TIME leaves ADB on.
						cancelTimer();
					}

					// No popup while the setup wizard is still running.
					hasSetupWizRun = Settings.System.getInt(mContext.getContentResolver(), "setup_wizard_has_run", 1);

					if (isDontAsk == false) {
						// Blocks this worker thread, rechecking every usbWaitTime ms with no upper
						// bound, until the setting becomes nonzero.
						while (hasSetupWizRun == 0) {
							Log.d(TAG, "OOBE not finished, block " + usbWaitTime + " secs");
							pause.block(usbWaitTime);
							hasSetupWizRun = Settings.System.getInt(mContext.getContentResolver(), "setup_wizard_has_run", 1);
						}	

						// Pop up the connection UI if the cable is still connected
						if (isUsbConnected()) {
							buttonType = prefs.getString(prevType, chargeOnly);
							// launchUSBUI runs on its own thread, so this worker does not wait for
							// the activity start.
							Thread thLaunchUI = new Thread(){
								public void run(){
									launchUSBUI(mContext);
								}
							};
							thLaunchUI.start();
						}
					}
					else {
						// Apply the default connection type without asking.
						buttonType = prefs.getString(defaultConnectionType, chargeOnly);
		
						String state = Environment.getExternalStorageState();
						
						// Disk drive needs external storage that is mounted, mounted read-only, or
						// shared. In any other state, such as removed, a disk default becomes
						// charge only.
						if (!state.equals(Environment.MEDIA_MOUNTED) && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) && !state.equals(Environment.MEDIA_SHARED)) {
							if (buttonType.equals(disk)) {
								buttonType = chargeOnly;
							}
						}
	
						// A stored string that matches no mode name falls through every branch,
						// and nothing is applied.
						if (buttonType.equals(chargeOnly)) {
							enableChargeOnly();
						} else if (buttonType.equals(htcSync)) {
							enableHtcSync();
						} else if (buttonType.equals(disk)) {
							enableDiskDrive();
						} else if (buttonType.equals(networkSharing)) {
							enableInternetSharing();
						} else if (buttonType.equals(mediaSync)) {
							enableMediaSync();
						} else if (buttonType.equals(wirelessModem)) {
							enableWirelessModem();
						} else if (buttonType.equals(internetPassThrough)) {
							enableInternetPassThrough();
						}
					}

				} 
				else if(action.equals("psclient.intent.action.usb_status")
				&& (usbCurrentType == BATTERY_PLUGGED_NONE)){
					
					Log.d(TAG, "USB Disconnected.");

					// The UI is closed and the PC tool told to stop at once, before the cable
					// recheck below.
					closeUSBUI(mContext,INTENT_CLOSE_BY_USB_DISCONNECT);
					mContext.sendBroadcast(new Intent("action.stopPCTool"));

					try {
						// Waits 2000 ms so a brief drop that reconnects skips the teardown below.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	
					if (!isUsbConnected()) {
		
						setPCCisOff();
		
						Log.d(TAG, "Catch USB Disconnect Event, USB cable does really not exist.");
						i = new Intent();
						i.setAction("com.htc.android.psclient.STOP_DETECT");
						mContext.sendBroadcast(i);

						// Removes the USB mode notification; the null ticker text is not used when
						// display is false.
						setUsbToPCNotification(mContext, null, false, false);
						// Schedules the ADB reset, but only if ADB is on and was turned on by this
						// app.
						startTimer();
						Log.d(TAG, "Try to stop PSService.");
						mContext.stopService(new Intent(mContext, PSService.class));
						mContext.sendBroadcast(new Intent("psclient.intent.action.stop_sync"));
					}
					
				} 
				/*==========================================
				 * 	  CONFIGURATION SETUP INTENT/TYPE
				 ===========================================*/
				else if(action.equals(ACTION_SERVER_STARTUP)) {
						
			    	Bundle bundle = intent.getExtras();
			    	
			    	int serverType = bundle.getInt(KEY_SERVER_TYPE);
			    	
			    	int serverStatus = bundle.getInt(KEY_SERVER_STATUS);
			    	
			    	Log.d(TAG, "Server Start Up. ServerType=" + serverType + " ServerStatus=" + serverStatus);
			    	
			    	// Any status other than SERVER_STARTUP_FAIL counts as started; a server type
			    	// other than the two known ones changes neither flag.
			    	if((serverStatus) == SERVER_STARTUP_FAIL){
			    		
			    		if(serverType == SERVER_TYPE_OBEX)
					    	mObexServerStarted = false;
					    else if(serverType == SERVER_TYPE_ATCOMMAND)
					    	mAtCommandServerStarted = false;
			    	}
			    	
			    	else{
			    		
			    		if(serverType == SERVER_TYPE_OBEX)
					    	mObexServerStarted = true;
					    else if(serverType == SERVER_TYPE_ATCOMMAND)
					    	mAtCommandServerStarted = true;
			    	
					    Log.d(TAG, "mObexServerStarted=" + mObexServerStarted +" mAtCommandServerStarted=" + mAtCommandServerStarted);
			    	}
			    	
				}
				/*==========================================
					 UI - CONFIGURATION BASED INTENT/TYPE
				===========================================*/
				else if(action.equals("com.htc.is.enabled")) {
					
					Log.d(TAG,"com.htc.is.enabled");
			        // Records network sharing as the current mode so a later disabled broadcast
			        // can recognise it.
			        editor.putString(prevType, networkSharing);
					editor.commit();			
					setUsbToPCNotification(mContext, getType(networkSharing), true, false);

				}
				else if(action.equals("com.htc.is.disabled")){
					
					Log.d(TAG,"com.htc.is.disabled");
					String type = prefs.getString(prevType, chargeOnly);
						
					// Reverts to charge only only if network sharing is still the recorded mode
					// and the cable is present; otherwise the stored mode and notification stay as
					// they are.
					if(type.equals(networkSharing)){
	
						if (isUsbConnected()) {
							editor.putString(prevType, chargeOnly);
							editor.commit();			
							setUsbToPCNotification(mContext, getType(chargeOnly), true, false);
						}
					}
				}
				else if(action.equals("com.htc.ipt.enabled")) {
					
					Log.d(TAG,"com.htc.ipt.enabled");
			        editor.putString(prevType, internetPassThrough);
					editor.commit();			
					setUsbToPCNotification(mContext, getType(internetPassThrough), true, false);

				}
				else if(action.equals("com.htc.ipt.disabled")){
					
					Log.d(TAG,"com.htc.ipt.disabled");
					String type = prefs.getString(prevType, chargeOnly);
						
					// Same rule as the network sharing disabled case, applied to internet pass
					// through.
					if(type.equals(internetPassThrough)){
	
						if (isUsbConnected()) {
							editor.putString(prevType, chargeOnly);
							editor.commit();			
							setUsbToPCNotification(mContext, getType(chargeOnly), true, false);
						}
					}
				}
				else if(action.equals(INTENT_OPTION_CHANGED)){

					Log.d(TAG,"Option changed");
			        // Cancels the pending auto-close so the connection UI stays open after the
			        // user changes an option.
			        if (uiTimer != null) {
			        	uiTimer.cancel();
			        	uiTimer.purge();
			        	uiTimer = null;
			        }
				} else if(INTENT_NETWORKSHARING_OFF.equals(action)) {
					
					Log.d(TAG, "Received intent:" + INTENT_NETWORKSHARING_OFF);
					isNSStopped = true;
				} else if ("android.intent.action.HEADSET_PLUG".equals(action)) {
					state = intent.getIntExtra("state", 0);
					// The HDMI bit alone decides plugged or unplugged; the other bits of state are
					// ignored.
					if ((state & BIT_HDMI_CABLE) != 0) {
						Log.d(TAG, "HDMI cable is plugged.");
						UpdateHDMIPlugStatus(true);
						setHDMINotification(mContext, true);
					} else if ((state & BIT_HDMI_CABLE) == 0) {
						Log.d(TAG, "HDMI cable is unplugged.");
						UpdateHDMIPlugStatus(false);
						setHDMINotification(mContext, false);
					}
				} else if ("android.net.hotspot.HOTSPOT_STATE_CHANGED".equals(action)) {
					state = intent.getIntExtra("hotspot_state", 4);
					// Only a hotspot_state of exactly 3 stores true; any other value, including
					// the default 4 used when the extra is missing, stores false.
					if(state == 3)
						editor.putBoolean(isHotspotEnabled, true);
					else
						editor.putBoolean(isHotspotEnabled, false);
					
					editor.commit();			
				}
			}
		});
		th.start();
	}

	/**
	 * Broadcasts the given action string as the close reason, then cancels any pending auto-close;
	 * it also works when no timer is set.
	 */
	public void closeUSBUI(Context context, String INTENT){
		Intent intent = new Intent();
    	
		intent.setAction(INTENT);
		context.sendBroadcast(intent);
	    if (uiTimer != null) {
	    	uiTimer.cancel();
	    	uiTimer.purge();
	    	uiTimer = null;
	    }
	}


	/**
	 * A receiver context is not an activity, so the UI is started with FLAG_ACTIVITY_NEW_TASK. The
	 * close timer is scheduled right after the start, without waiting for the activity.
	 */
	public void launchUSBUI(Context context){

		Log.d(TAG, "Launch Usb connection UI");
    	
		Intent intent = new Intent();
		intent.setClass(context, UsbConnectionSettings.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
		
		uiTimer = new Timer();
		uiTimer.schedule(new TimerTask(){
			public void run(){
				closeUSBUI(mContext,INTENT_CLOSE_BY_TIMEOUT);
			}
		}, uiWaitTime);
	}

    /**
     * The drawable resource id serves as the notification id, so showing again replaces the same
     * ongoing notification and hiding cancels it.
     */
    public void setHDMINotification(Context context, boolean display) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mManager = (NotificationManager) context.getSystemService(ns);

        int id = R.drawable.stat_sys_hdmi_on;
        CharSequence tickerText = context.getText(R.string.notification_title_hdmi).toString();
        if (display) {
            Intent intent = new Intent();
            intent.setAction("com.htc.content.intent.action.Resolution_dialog");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Tapping the notification starts an activity for the Resolution_dialog action.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
            CharSequence contentText = context.getText(R.string.notification_message_hdmi).toString();
        
            Notification notification = new Notification();
            notification.icon = R.drawable.stat_sys_hdmi_on;
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.tickerText = tickerText;
            notification.when = 0;
            notification.setLatestEventInfo(context, tickerText, contentText, pIntent);
            mManager.notify(id, notification);
        } else {
            mManager.cancel(id);
        }
    }
	
	/**
	 * Static so it needs only a context. The ticker text is also the notification title, and
	 * display false cancels the notification under the same drawable-based id.
	 */
	public static void setUsbToPCNotification(Context context, String tickerText, boolean display, boolean bPlaySound){
		  
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mManager = (NotificationManager) context.getSystemService(ns);
		  
		int id = R.drawable.usb_to_pc_notify;		  
		  
		if(display){
			Intent intent = new Intent();
			intent.setClass(context, SwitchUsbSettings.class);			

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
			CharSequence contentText = context.getText(R.string.usb_notification_message).toString();
			Notification notification = new Notification();
			// Sets or clears only the DEFAULT_SOUND bit, for example sound on for disk drive when
			// MountStorage.getPlayNotificationSounds returns true.
			if (bPlaySound)
				notification.defaults |= Notification.DEFAULT_SOUND;
			else
				notification.defaults &= ~Notification.DEFAULT_SOUND;
			notification.icon = R.drawable.usb_to_pc_notify;
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notification.tickerText = tickerText;
			notification.when = 0;
			notification.setLatestEventInfo(context, tickerText, contentText, pIntent);
			mManager.notify(id, notification);
		}else{
			mManager.cancel(id);
		}
	}
	
	/**
	 * Stores pcc_is_on as false in the private pcsync preferences after the cable is confirmed
	 * gone.
	 */
	private void setPCCisOff(){
		SharedPreferences prefs = mContext.getSharedPreferences("pcsync", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pcc_is_on", false);
		editor.commit();
	}
	
	/**
	 * True while the keyguard restricts input.
	 */
	private boolean isLockScreenExist(){


		KeyguardManager mKeyguardManager = (KeyguardManager)mContext. getSystemService(Context.KEYGUARD_SERVICE);

		return mKeyguardManager.inKeyguardRestrictedInputMode();
	}
	
	/**
	 * Runs on the ADB timer thread: it turns the ADB setting off and clears the
	 * started-by-this-app flag.
	 */
	private void recoverAdbStatus(){
		Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
		UsbStartAdbService.setAdbStartByMe(mContext, false);
	}
	
	/**
	 * A reset is scheduled only when ADB is enabled and UsbStartAdbService reports this app
	 * started it; otherwise the user's ADB setting stays untouched.
	 */
	public void startTimer() {
		
		boolean adbEnable = false;
		
		if(Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) != 0)
			adbEnable = true;
		
		Log.d(TAG, "ADB Enable = " + adbEnable);
		Log.d(TAG, "ADB StartByMe = " + UsbStartAdbService.isAdbStartByMe(mContext));
		if(adbEnable == true){
			// Only schedule the ADB reset if ADB was enabled by this app.
			boolean isStartByMe = UsbStartAdbService.isAdbStartByMe(mContext);
			if(isStartByMe == true){
				mTimerTask = new TimerTimeout();
				// A cancelled java.util.Timer cannot take new tasks, so an existing timer is
				// cancelled and replaced instead of reused.
				if (mTimer == null)
					mTimer = new Timer("ADB Timer.");
				else {
					mTimer.cancel();
					mTimer.purge();
					mTimer = new Timer("ADB Timer.");
				}
		
				// Runs once, WAIT_TIME ms after the disconnect, unless cancelTimer runs first on a
				// reconnect.
				mTimer.schedule(mTimerTask, WAIT_TIME);
				Log.d(TAG, "Timer Start!");
			}
		}
	}
	
	/**
	 * Does nothing when no timer exists, and leaves both static fields null afterwards.
	 */
	public void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
			mTimerTask = null;
			Log.d(TAG, "Timer Cancel!");
		}
	}
	
	private class TimerTimeout extends TimerTask {

		@Override
		public void run() {
			recoverAdbStatus();
		}
		
	}
	
	/**
	 * True only when the first line of the sysfs file is exactly "1"; a read failure yields "" and
	 * so false.
	 */
	public boolean isUsbConnected(){
		String readResult;
		
		readResult = readFile(usbCableConnect);
		if(readResult.equals("1"))
			return true;

		return false;
	}
	
	/**
	 * The four ADB status helpers share the private pcsync preferences, and both getters default
	 * to false.
	 */
	public static void setPreviousADBStatusConnect(Context context, boolean previousAdbStatus)
	{
		SharedPreferences prefs = context.getSharedPreferences("pcsync", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor edit = prefs.edit();
		
		edit.putBoolean(KEY_PREVIOUS_ADB_STATUS_CONNECT, previousAdbStatus);
		
		edit.commit();
	}
	
	public static boolean getPreviousADBStatusConnect(Context context){
	
		SharedPreferences prefs = context.getSharedPreferences("pcsync", Context.MODE_PRIVATE);
				
		return prefs.getBoolean(KEY_PREVIOUS_ADB_STATUS_CONNECT, false);
	}
	
	public static void setPreviousADBStatusDisconnect(Context context, boolean previousAdbStatus)
	{
		SharedPreferences prefs = context.getSharedPreferences("pcsync", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor edit = prefs.edit();
		
		edit.putBoolean(KEY_PREVIOUS_ADB_STATUS_DISCONNECT, previousAdbStatus);
		
		edit.commit();
	}
	
	public static boolean getPreviousADBStatusDisconnect(Context context){
	
		SharedPreferences prefs = context.getSharedPreferences("pcsync", Context.MODE_PRIVATE);
				
		return prefs.getBoolean(KEY_PREVIOUS_ADB_STATUS_DISCONNECT, false);
	}
	
	/**
	 * All enable methods follow one pattern: check the cable, start that mode, record it under
	 * prevType, and show its notification through getType.
	 */
	private void enableChargeOnly(){
		Log.d(TAG, "-enableChargeOnly()");
		if (!isUsbConnected()) {
			Log.d(TAG, "USB cable is disconnected, do nothing");
		} else {

			editor.putString(prevType, chargeOnly);
			editor.commit();			
			setUsbToPCNotification(mContext, getType(chargeOnly), true, false);
		}
	}
	
	private void enableHtcSync(){
		Log.d(TAG, "-enableHtcSync()");

		if (!isUsbConnected()) {
			Log.d(TAG, "USB cable is disconnected, do nothing");			
		} else {

			// Media sync is stopped before the PC tool is started.
			mContext.stopService(new Intent(ACTION_MEDIASYNC));
			mContext.sendBroadcast(new Intent("action.startPCTool"));
			
			// Runs on its own thread because the server polling below can block for about 10
			// seconds.
			Thread th = new Thread(new Runnable() {

				public void run() {

					Intent intent = new Intent();
					ConditionVariable pause = new ConditionVariable();
					int count = 0;

					// Wait up to 5 rounds for both servers to start
					while (mAtCommandServerStarted == false || mObexServerStarted == false) {

						if (count >= 5)
							break;
						count++;
						
						Log.d(TAG, "Service not start up block 2 secs.");
						Log.d(TAG, "Obex startup = " + mObexServerStarted);
						Log.d(TAG, "ATCommand startup = " + mAtCommandServerStarted);
						
						if(mObexServerStarted == false)
							mContext.startService(new Intent(mContext, ObexService.class));
						else if(mAtCommandServerStarted == false)
							mContext.startService(new Intent(mContext, PSService.class));
						
						pause.block(2000);
					}

					// The detecting activity opens even if the servers never reported startup
					// within the five rounds.
					intent.setClass(mContext, UsbPCCDetectingActivity.class);

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					mContext.startActivity(intent);

					mContext.sendBroadcast(new Intent(INTENT_HTCSYNC));

					editor.putString(prevType, htcSync);
					editor.commit();
					
					setUsbToPCNotification(mContext, getType(htcSync), true, false);
				}
			});

			th.start();
		}
	}
	
	private void enableDiskDrive(){

		Log.d(TAG, "-enableDiskDrive()");
		// INTENT_DISK is broadcast before the cable check, so it goes out even when the cable is
		// gone.
		mContext.sendBroadcast(new Intent(INTENT_DISK));
		if (!isUsbConnected()) {
			Log.d(TAG, "USB cable is disconnected, do nothing");
		} else {
			
			mContext.stopService(new Intent(ACTION_MEDIASYNC));

			// Mounting runs on a separate thread, so prevType and the notification are updated
			// without waiting for it to finish.
			Thread thMountStorage = new Thread(){
				public void run(){
					MountStorage.mountAsUsbStorage();
				}
			};
			thMountStorage.start();

			editor.putString(prevType, disk);
			editor.commit();
			setUsbToPCNotification(mContext, getType(disk),
					true, MountStorage.getPlayNotificationSounds());
		}
	}
	
	private void enableInternetSharing(){
		Log.d(TAG, "-enableInternetSharing()");
		mContext.sendBroadcast(new Intent(INTENT_NETWORKSHARING));
		if (!isUsbConnected()) {
			Log.d(TAG, "USB cable is disconnected, do nothing");
		} else {
			mContext.stopService(new Intent(ACTION_MEDIASYNC));

			// Media sync is stopped before network sharing is started with its broadcast.
			mContext.sendBroadcast(new Intent(startNetworkSharing));
			editor.putString(prevType, networkSharing);
			editor.commit();			
			setUsbToPCNotification(mContext, getType(networkSharing), true, false);
		}
	}
	
	private void enableMediaSync(){
		Log.d(TAG, "-enableMediaSync()");

		mContext.sendBroadcast(new Intent(INTENT_MEDIASYNC));

		if (!isUsbConnected()) {
			Log.d(TAG, "USB cable is disconnected, do nothing");
		} else {
			// Media sync is started by its service action instead of a class.
			mContext.startService(new Intent(ACTION_MEDIASYNC));
			editor.putString(prevType, mediaSync);
			editor.commit();			
			setUsbToPCNotification(mContext, getType(mediaSync), true, false);
		}
	}
	
	void enableWirelessModem(){
		
		Log.d(TAG, "-enableWirelessModem()");
		if (!isUsbConnected()) {
			Log.d(TAG, "USB cable is disconnected, do nothing");
		} else {
			mContext.sendBroadcast(new Intent(INTENT_WIRELESSMODEM));

			// Sets the system property service.modem.enable to "1" after the wireless modem
			// broadcast.
			SystemProperties.set("service.modem.enable", "1");
			
			editor.putString(prevType, wirelessModem);
			editor.commit();			
			setUsbToPCNotification(mContext, getType(wirelessModem), true, false);
		}	
	}
	
	private void enableInternetPassThrough(){

		Log.d(TAG, "-enableInternetPassThrough()");
		mContext.sendBroadcast(new Intent(INTENT_INTERNETPASSTHROUGH));
		if (!isUsbConnected()) {
			Log.d(TAG, "USB cable is disconnected, do nothing");
		} else {
			mContext.sendBroadcast(new Intent(startInternetPassThrough));
			editor.putString(prevType, internetPassThrough);
			editor.commit();			
			setUsbToPCNotification(mContext, getType(internetPassThrough), true, false);
		}
	}
	
	/**
	 * Maps a mode name to its label string; any unmatched input, including charge only, returns
	 * the charge-only label.
	 */
	public String getType(String func){

		String type;

		if(func.equals(htcSync)){
			type = mContext.getResources().getString(R.string.usb_htc_sync);
		}
		else if(func.equals(disk)){
			type = mContext.getResources().getString(R.string.usb_disk_drive);
		}
		else if(func.equals(networkSharing)){
			type = mContext.getResources().getString(R.string.usb_internet_sharing);
		}
		else if(func.equals(mediaSync)){
			type = mContext.getResources().getString(R.string.usb_media_sync);
		}
		else if(func.equals(wirelessModem)){
			type = mContext.getResources().getString(R.string.usb_wireless_modem);
		} else if (func.equals(internetPassThrough)) {
			type = mContext.getResources().getString(R.string.usb_internet_pass_through);
		}
		else{
			type = mContext.getResources().getString(R.string.usb_charge_only);
		}
		return type;
	}
	
	/**
	 * Reads only the first line of /sys/devices/platform/msm_hsusb/<fn>. It returns "" and never
	 * null when the file is missing, empty (readLine gives null) or unreadable; a missing file
	 * raises FileNotFoundException, an IOException.
	 */
	private String readFile(String fn) {
		String s = "";
		FileReader fileReader = null;
		BufferedReader br = null;
		try {
			fileReader = new FileReader("/sys/devices/platform/msm_hsusb/" + fn);
			if(fileReader != null)
				br = new BufferedReader(fileReader);

			if(br != null)
				s = br.readLine();

			if(s != null && fileReader != null && br != null){
				Log.d(TAG,fn + " = " + s);
				return s;
			}
			
			Log.e(TAG, "read property /sys/devices/platform/msm_hsusb/" + fn + " failed");

		}catch(IOException e){
			Log.e(TAG, e.getMessage());
			Log.e(TAG, "read property /sys/devices/platform/msm_hsusb/" + fn + " failed");
		}finally{
			// Each reader is closed in its own try, so a failure closing one still lets the other
			// close.
			try {
				if (br != null) {
					br.close();
					br = null;
				}
			} catch (IOException e1) {
			}

			try {
				if (fileReader != null) {
					fileReader.close();
					fileReader = null;
				}
			} catch (IOException e2) {
			}
		}


		return "";
	}
	
    /**
     * Runs chmod 644 through Runtime.exec without waiting for the process; failures are only
     * printed.
     */
    private void setPermission(String fileName) {
        try {
            java.lang.Runtime.getRuntime().exec("chmod 644 " + fileName);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    // Persist the HDMI plug status to a file.
    private void UpdateHDMIPlugStatus(boolean isPlug) {
        // createNewFile leaves an existing file alone, and FileWriter then truncates it, so the
        // file always holds just the latest word. The permission change runs only when the writer
        // was opened and closed.
        File file = null;
        Writer writer = null;
        try {
            file = new File(PATH_HDMI_STATUS);
            file.createNewFile();
            writer = new BufferedWriter(new FileWriter(file));
            if (isPlug)
                writer.write(PLUG);
            else
                writer.write(UNPLUG);
        } catch(IOException e) { 
            e.printStackTrace();
        } finally {
            try {
                if(writer != null){
                    writer.close();
                    setPermission(PATH_HDMI_STATUS);
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }
}
