/*
 * Shows the USB connection modes this device offers and applies the one the user settles on.
 * onCreate builds two matching structures: itemlist, the localized labels in row order, and map,
 * from internal key to label for the offered modes. It then picks a starting row from the saved
 * default and wires up row clicks, a "don't ask" checkbox and a Done button. The accepted row is
 * applied through one of the enable methods when Done is tapped, Back is released, the user leaves
 * for the home screen, or a timeout broadcast arrives. A timeout applies the row that was selected
 * when the screen opened. Each enable method checks the sysfs cable flag, and only when it reads
 * "1" starts the mode, records it under "previous_type" and updates the USB notification.
 */
package com.htc.android.psclient;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.htc.android.psclient.common.PSCommon;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * buttonType holds an internal key such as "Charge Only" after onCreate or takeAcceptedKey, but a
 * localized row label after a click, Done or a timeout. The chains that compare against
 * map.get(...) expect labels, while the Back and home chains compare against keys.
 */
public class UsbConnectionSettings extends Activity {
	private String TAG = "UsbConnectionSettings";

	/**
	 * Preference keys: "default_type" holds the mode preselected on opening, and "previous_type"
	 * receives the internal key of each mode that is actually applied.
	 */
	private String defaultConnectionType = "default_type";
	private String prevType = "previous_type";

	private String prefName="pimSyncPref";
	/**
	 * Preference key for the checkbox state; onCreate rewrites the stored value on every open and
	 * the checkbox listener updates it.
	 */
	private String dontAsk = "dont_ask";

	private Context context;

	/**
	 * Labels of the offered modes in display order; a row position indexes this list, and
	 * button_id and prev_btn_id are positions in it.
	 */
	private ArrayList<String> itemlist = new ArrayList<String>();
	/**
	 * Maps internal key to localized label, for offered modes only, so map.get(key) is null for a
	 * mode the device does not offer and no label can match it.
	 */
	private HashMap<String,String> map = new HashMap<String,String>();
	
	private String startInternetPassThrough = "com.htc.android.start_IPT";
	private String startNetworkSharing = "com.htc.android.startIS";
	private String ACTION_MEDIASYNC = "com.htc.mpt.SYNC_FILE";

	private String buttonType;
	private String mapStr;
	/**
	 * Row currently accepted, or -1 when the saved mode is not offered; the adapter checks the
	 * toggle of this row alone.
	 */
	private int	button_id;
	/**
	 * Row selected when the screen opened; the timeout path applies this instead of button_id.
	 */
	private int	prev_btn_id;

	/**
	 * Internal keys: they are stored in preferences, used as map keys and passed to getType.
	 */
	private String chargeOnly = "Charge Only";
	private String htcSync = "HTC Sync";
	private String disk = "Disk drive";
	private String networkSharing = "Mobile network sharing";
	private String mediaSync = "Media Sync";
	private String wirelessModem = "Wireless Modem";
	private String internetPassThrough = "Internet pass through";


	/**
	 * Broadcast actions this screen sends: on open, when a mode is applied, and when the checkbox
	 * changes.
	 */
	public static String INTENT_HTCSYNC = "INTENT_HTCSYNC";
	public static String INTENT_DISK = "INTENT_DISK";
	public static String INTENT_NETWORKSHARING = "INTENT_NETWORKSHARING";
	public static String INTENT_MEDIASYNC = "INTENT_MEDIASYNC";
	public static String INTENT_WIRELESSMODEM = "INTENT_WIRELESSMODEM";
	public static String INTENT_INTERNETPASSTHROUGH = "INTENT_INTERNETPASSTHROUGH";
	public static String INTENT_USBCONNECTIONSETTINGS = "INTENT_USBCONNECTIONSETTINGS";
	public static String INTENT_DONTASK_CHECKED = "INTENT_DONTASK_CHECKED";
	public static String INTENT_DONTASK_UNCHECKED = "INTENT_DONTASK_UNCHECKED";
	
	private IntentFilter intentFilter;
	/**
	 * The receiver listens only for the first two; the third is sent after each accepted row
	 * click.
	 */
	private String INTENT_CLOSE_BY_USB_DISCONNECT = "INTENT_CLOSE_BY_USB_DISCONNECT";
	private String INTENT_CLOSE_BY_TIMEOUT = "INTENT_CLOSE_BY_TIMEOUT";
	private String INTENT_OPTION_CHANGED = "INTENT_OPTION_CHANGED";
	
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor editor;
	
	/**
	 * Stay null if loading the colour resources fails in onCreate.
	 */
	private ColorStateList viewColor = null;
	private ColorStateList noteColor = null;
	
	/**
	 * File name read by isUsbConnected.
	 */
	private String usbCableConnect = "usb_cable_connect";

	private String[] items;
	
	public ListView list;

	/**
	 * On timeout, applies the opening row and closes; on USB disconnect, closes without applying
	 * anything.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if (action.equals(INTENT_CLOSE_BY_TIMEOUT)) {
        		Log.d(TAG,"Close UI by timeout");
				
				// prev_btn_id is the option that was in effect when the screen opened, so a
				// timeout reapplies that option rather than any unconfirmed click; with none
				// offered (-1) nothing is applied.
				buttonType = prev_btn_id < 0 ? "" : itemlist.get(prev_btn_id);
				
				// Each test compares the label with one offered mode's label; for a mode not
				// offered map.get gives null, which equals nothing.
				if(buttonType.equals(map.get(chargeOnly)))
					enableChargeOnly();
				if(buttonType.equals(map.get(htcSync)))
					enableHtcSync();
				if(buttonType.equals(map.get(disk)))
					enableDiskDrive();
				if(buttonType.equals(map.get(networkSharing)))
					enableInternetSharing();
				if(buttonType.equals(map.get(mediaSync)))
					enableMediaSync();
				if(buttonType.equals(map.get(wirelessModem)))
					enableWirelessModem();
				if(buttonType.equals(map.get(internetPassThrough)))
					enableInternetPassThrough();
				
				finish();
			}
			else if (action.equals(INTENT_CLOSE_BY_USB_DISCONNECT)) {
        		Log.d(TAG,"Close UI by USB disconnect");
				finish();
        	} 
		}
	};

	/**
	 * Each early return finishes the activity before the filter, the lists and the listeners
	 * exist.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		Log.d(TAG,"-onCreate()");
		
		context = getBaseContext();
		// Announces the screen before any layout or view check can finish it.
		context.sendBroadcast(new Intent(INTENT_USBCONNECTIONSETTINGS));
		
		int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.switch_usb_setting_ui_landscape_mode);
		}
		else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.switch_usb_setting_ui_portrait_mode);
		} else {
			Log.e(TAG, "orientation = " + orientation);
			finish();
			return;
		}

		// On failure the stack trace is printed and onCreate carries on with null colours.
		try{
			XmlResourceParser xpp = getResources().getXml(R.drawable.usb_list_single_item_text_view);
			viewColor = ColorStateList.createFromXml(getResources(), xpp);
			xpp = getResources().getXml(R.drawable.usb_list_single_item_note);
			noteColor = ColorStateList.createFromXml(getResources(), xpp);
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}

		TextView title = (TextView)findViewById(R.id.title);
		if (title == null) {
			Log.e(TAG, "title = null");
			finish();
			return;
		}

		TextView title_shadow = (TextView)findViewById(R.id.title_shadow);
		if (title_shadow == null) {
			Log.e(TAG, "title_shadow = null");
			finish();
			return;
		}

		Button done = (Button)findViewById(R.id.done);
		if (done == null) {
			Log.e(TAG, "done = null");
			finish();
			return;
		}
		
		final CheckBox dontAskAgain = (CheckBox)findViewById(R.id.checkbox);
		if (dontAskAgain == null) {
			Log.e(TAG, "dontAskAgain = null");
			finish();
			return;
		}
		
		list = (ListView) findViewById(R.id.listview);
		if (list == null) {
			Log.e(TAG, "list = null");
			finish();
			return;
		}
		
		title.setText(R.string.usb_settings_title);
		title_shadow.setText(R.string.usb_settings_title);

		// Built only here; onResume registers the receiver with this filter.
		intentFilter = new IntentFilter();
		intentFilter.addAction(INTENT_CLOSE_BY_USB_DISCONNECT);
		intentFilter.addAction(INTENT_CLOSE_BY_TIMEOUT);

		String htc_sync = getResources().getString(R.string.usb_htc_sync);
		String disk_drive = getResources().getString(R.string.usb_disk_drive);
		String internet_sharing = getResources().getString(R.string.usb_internet_sharing);
		String media_sync = getResources().getString(R.string.usb_media_sync);
		String charge_only = getResources().getString(R.string.usb_charge_only);
		String wireless_modem = getResources().getString(R.string.usb_wireless_modem);
		String internet_pass_through = getResources().getString(R.string.usb_internet_pass_through);
		
		prefs = getSharedPreferences(prefName, Context.MODE_WORLD_READABLE);
		editor = prefs.edit();
		// Falls back to the "Charge Only" key when no default is stored.
		buttonType = prefs.getString(defaultConnectionType, chargeOnly);
		
		// Rows are added in this fixed order, and each offered mode gets both a row and a map
		// entry, which keeps itemlist positions and map values in step.
		if (PSCommon.isChargeOnlyAvaliable())
		{
			itemlist.add(charge_only);
			map.put(chargeOnly, charge_only);
		}
		
		if (PSCommon.isHTCSyncAvaliable())
		{
			itemlist.add(htc_sync);
			map.put(htcSync, htc_sync);
		}
		
		if (PSCommon.isDiskDriveAvaliable())
		{
			itemlist.add(disk_drive);
			map.put(disk, disk_drive);
			
			// Example: a saved "Disk drive" default while a FOTA download runs becomes "Charge
			// Only", so Charge Only opens selected if it is offered.
			if(SwitchUsbSettings.isFotaDownloading(context) && buttonType.equals(disk)) {
				buttonType = chargeOnly;
			}
		}
		else
		{
			// With disk drive not offered, a saved disk default falls back to the HTC Sync key.
			if(buttonType.equals(disk))
				buttonType = htcSync;
		}

		if (PSCommon.isInternetSharingAvaliable())
		{
			itemlist.add(internet_sharing);
			map.put(networkSharing, internet_sharing);

			// Likewise, a saved network sharing default becomes charge only while the hotspot is
			// enabled.
			if((SwitchUsbSettings.isHotspotEnabled(prefs))  && buttonType.equals(networkSharing)) {
				buttonType = chargeOnly;
			}
		}

		if (PSCommon.isMediaSyncAvaliable())
		{
			itemlist.add(media_sync);
			map.put(mediaSync, media_sync);
		}
		
		if (PSCommon.isWirelessModemAvaliable())
		{
			
			itemlist.add(wireless_modem);
			map.put(wirelessModem, wireless_modem);
		}
		
		if (PSCommon.isInternetPassThroughAvaliable())
		{
			
			itemlist.add(internet_pass_through);
			map.put(internetPassThrough, internet_pass_through);
		}

		items = new String[itemlist.size()];
		for (int i=0; i < itemlist.size(); i++){ 
			items[i] = itemlist.get(i);
		}

		// Key to label, then label to row. If the key's mode is not offered, map.get gives null,
		// indexOf(null) gives -1 and no row starts checked; for example, a "Media Sync" default on
		// a device without media sync.
		mapStr = map.get(buttonType);
		
		prev_btn_id = itemlist.indexOf(mapStr);
		// Both start at the same row; only accepted clicks move button_id.
		button_id = prev_btn_id; 
		
		boolean checked = prefs.getBoolean(dontAsk, false);

		list.setAdapter(new UsbListAdapter(context,
				R.layout.usb_list_single_item, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Set before the availability test, so a rejected click still leaves this row's
				// label in buttonType.
				buttonType = itemlist.get(position);
				
				// Options that are currently unavailable cannot be selected.
				if((SwitchUsbSettings.isFotaDownloading(context))
						&& buttonType.equals(map.get(disk))) {
				}else if((SwitchUsbSettings.isHotspotEnabled(prefs)) 
						&& buttonType.equals(map.get(networkSharing))) {
				} else {
				
					// An accepted click moves the selection only; nothing is applied until Done,
					// Back, home or the timeout.
					button_id = position;
					context.sendBroadcast(new Intent(INTENT_OPTION_CHANGED));
					
					if(PSCommon.debug){
						Log.d(TAG,"position = " + position);
					}
				
					// Redraws every row so getView rechecks each toggle against the new button_id.
					list.invalidateViews();
				}
			}
		});

		// Writes the stored value back unchanged, so after any open the preference holds an
		// explicit value.
		if (checked) {
			dontAskAgain.setChecked(true);
			editor.putBoolean(dontAsk, true);
			editor.commit();
		} else {
			dontAskAgain.setChecked(false);
			editor.putBoolean(dontAsk, false);
			editor.commit();
		}

		dontAskAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Commits the new state at once, then broadcasts the matching checked or unchecked
				// action.
				if (dontAskAgain.isChecked()) {
					editor.putBoolean(dontAsk, true);
					editor.commit();
					context.sendBroadcast(new Intent(INTENT_DONTASK_CHECKED));
				} else{
					editor.putBoolean(dontAsk, false);
					editor.commit();
					context.sendBroadcast(new Intent(INTENT_DONTASK_UNCHECKED));
				}
			}
		});
		
		done.setText(R.string.usb_done);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// no row chosen (-1): nothing is applied
				buttonType = button_id < 0 ? "" : itemlist.get(button_id);
				
				// Disk and network sharing are checked again because their availability can change
				// after the click.
				if(buttonType.equals(map.get(chargeOnly)))
					enableChargeOnly();
				
				if(buttonType.equals(map.get(htcSync)))
					enableHtcSync();
				
				if(buttonType.equals(map.get(disk)))
				{
					if(!SwitchUsbSettings.isFotaDownloading(context))
						enableDiskDrive();
				}
				if(buttonType.equals(map.get(networkSharing)))
				{
					if(!SwitchUsbSettings.isHotspotEnabled(prefs))
						enableInternetSharing();
				}
				if(buttonType.equals(map.get(mediaSync)))
					enableMediaSync();
				
				if(buttonType.equals(map.get(wirelessModem)))
					enableWirelessModem();
				
				if(buttonType.equals(map.get(internetPassThrough)))
					enableInternetPassThrough();
					
				// Finishes even when no mode matched and nothing was applied.
				finish();
			}
		});
	}

	/**
	 * Sends no broadcast; with the cable attached it only records the mode and updates the
	 * notification.
	 */
	private void enableChargeOnly() {
		Log.d(TAG,"-enableChargeOnly()");
		
		if(!isUsbConnected()) {
			Log.d(TAG,"USB cable is disconnected, do nothing");
		} else {
			editor.putString(prevType, chargeOnly);
			editor.commit();
			UsbConnectedReceiver.setUsbToPCNotification(context, getType(chargeOnly), true, false);
		}
	}
	
	/**
	 * INTENT_HTCSYNC is broadcast whether or not the cable is attached. With the cable, it starts
	 * the PC tool, stops media sync if that mode is offered, and starts a background wait for the
	 * servers. The mode is recorded at once, without waiting for that thread.
	 */
	private void enableHtcSync() {
		Log.d(TAG,"-enableHtcSync()");

		context.sendBroadcast(new Intent(INTENT_HTCSYNC));
		if(!isUsbConnected()) {
			Log.d(TAG,"USB cable is disconnected, do nothing");
		} else {
			context.sendBroadcast(new Intent("action.startPCTool"));
			
			if (map.get(mediaSync) != null) {
				context.stopService(new Intent(ACTION_MEDIASYNC));
			}
			
			// Wait (up to 5 tries of 2 secs) for the Obex and AT command services, then show the detecting UI.
			Thread th = new Thread(new Runnable(){
				public void run(){
					Intent intent = new Intent();
					// Never opened, so each block(2000) waits the full 2 seconds and serves as a
					// sleep.
					ConditionVariable pause = new ConditionVariable();
					// Runs while either server flag is false, at most 5 passes. Each pass starts
					// one service: ObexService if its flag is false, otherwise PSService. Example:
					// with both flags false, pass 1 starts ObexService; once the Obex flag is
					// true, PSService is started. After 5 passes, about 10 s, the loop ends
					// regardless.
					for(int count = 0; ((UsbConnectedReceiver.mAtCommandServerStarted == false) ||
					      (UsbConnectedReceiver.mObexServerStarted == false)) && (count < 5); ++count) {
						Log.d(TAG, "Service not start up block 2 secs.");
						Log.d(TAG, "Obex startup = " + UsbConnectedReceiver.mObexServerStarted);
						Log.d(TAG, "ATCommand startup = " + UsbConnectedReceiver.mAtCommandServerStarted);
						if (UsbConnectedReceiver.mObexServerStarted == false) {
							context.startService(new Intent(context, ObexService.class));
						}else if (UsbConnectedReceiver.mAtCommandServerStarted == false) {
							context.startService(new Intent(context, PSService.class));
						}
						pause.block(2000);
					}
					// Started whether or not the servers came up; NEW_TASK is needed because a
					// plain context, not the activity, starts it.
					intent.setClass(context, UsbPCCDetectingActivity.class);
        				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        				context.startActivity(intent);
				}});
		    	th.start();
			
			// Runs on the calling thread right after th.start, so the preference and notification
			// are set before the detecting screen appears.
			editor.putString(prevType, htcSync);
			editor.commit();
			UsbConnectedReceiver.setUsbToPCNotification(context, getType(htcSync), true, false);
		}
	}

	/**
	 * Broadcasts INTENT_DISK first. With the cable, it stops media sync if offered, mounts storage
	 * in the background, records the mode, and takes the notification's sound flag from
	 * MountStorage.
	 */
	private void enableDiskDrive() {
		Log.d(TAG,"-enableDiskDrive()");
		
		context.sendBroadcast(new Intent(INTENT_DISK));
		
		if(!isUsbConnected()) {
			Log.d(TAG,"USB cable is disconnected, do nothing");
		} else {
			if (map.get(mediaSync) != null) {
				stopService(new Intent(ACTION_MEDIASYNC));
			}
	
			// Mounts off the UI thread, so the notification below can be posted before the mount
			// finishes.
			new Thread(){
				@Override
				public void run() {
					MountStorage.mountAsUsbStorage();
				}
			}.start();
	
			editor.putString(prevType, disk);
			editor.commit();
			UsbConnectedReceiver.setUsbToPCNotification(context, getType(disk), true, MountStorage.getPlayNotificationSounds());
		}
	}

	/**
	 * Broadcasts INTENT_NETWORKSHARING first. With the cable, it stops media sync if offered, then
	 * sends the startIS action to start sharing.
	 */
	private void enableInternetSharing() {
		Log.d(TAG,"-enableInternetSharing()");

		context.sendBroadcast(new Intent(INTENT_NETWORKSHARING));

		if(!isUsbConnected()) {
			Log.d(TAG,"USB cable is disconnected, do nothing");
		} else {
			if (map.get(mediaSync) != null) {
				context.stopService(new Intent(ACTION_MEDIASYNC));
			}

			context.sendBroadcast(new Intent(startNetworkSharing));

			editor.putString(prevType, networkSharing);
			editor.commit();
			UsbConnectedReceiver.setUsbToPCNotification(context, getType(networkSharing), true, false);
		}
	}

	/**
	 * With the cable, it starts the media sync service by its action rather than by class.
	 */
	private void enableMediaSync() {
		Log.d(TAG,"-enableMediaSync()");
		
		context.sendBroadcast(new Intent(INTENT_MEDIASYNC));
		
		if(!isUsbConnected()) {
			Log.d(TAG,"USB cable is disconnected, do nothing");
		} else {
			context.startService(new Intent(ACTION_MEDIASYNC));
			
			editor.putString(prevType, mediaSync);
			editor.commit();
			UsbConnectedReceiver.setUsbToPCNotification(context, getType(mediaSync), true, false);
		}
	}
	
	/**
	 * Unlike the other modes, it broadcasts its INTENT_ action only when the cable is attached,
	 * and it sets the service.modem.enable system property to "1".
	 */
	private void enableWirelessModem() {
		Log.d(TAG,"-enableWirelessModem()");
		
		if(!isUsbConnected()) {
			Log.d(TAG,"USB cable is disconnected, do nothing");
		} else {
			sendBroadcast(new Intent(INTENT_WIRELESSMODEM));

			SystemProperties.set("service.modem.enable", "1");
			
			editor.putString(prevType, wirelessModem);
			editor.commit();
			UsbConnectedReceiver.setUsbToPCNotification(context, getType(wirelessModem), true, false);
		}
	}
	
	/**
	 * Broadcasts INTENT_INTERNETPASSTHROUGH first; with the cable, it sends the start_IPT action.
	 */
	private void enableInternetPassThrough() {
		Log.d(TAG,"-enableInternetPassThrough()");

		context.sendBroadcast(new Intent(INTENT_INTERNETPASSTHROUGH));

		if(!isUsbConnected()) {
			Log.d(TAG,"USB cable is disconnected, do nothing");
		} else {
			context.sendBroadcast(new Intent(startInternetPassThrough));
			
			editor.putString(prevType, internetPassThrough);
			editor.commit();
			UsbConnectedReceiver.setUsbToPCNotification(context, getType(internetPassThrough), true, false);
		}
	}
	
	/**
	 * Maps an internal key to its localized label; any other string, including a label or "",
	 * gives the charge only label. Example: getType("Media Sync") returns usb_media_sync.
	 */
	public String getType(String func) {
		return (
			func.equals(htcSync)) ? getResources().getString(R.string.usb_htc_sync) :
			( func.equals(disk)) ? getResources().getString(R.string.usb_disk_drive) : 
			( func.equals(networkSharing)) ? getResources().getString(R.string.usb_internet_sharing) : 
			( func.equals(mediaSync)) ? getResources().getString(R.string.usb_media_sync) :
			( func.equals((wirelessModem))) ? getResources().getString(R.string.usb_wireless_modem) :
			( func.equals((internetPassThrough))) ? getResources().getString(R.string.usb_internet_pass_through) :
			getResources().getString(R.string.usb_charge_only);
	}
	
	/** A clicked row leaves its label in buttonType, so the key of the row last accepted is taken. */
	private void takeAcceptedKey() {
		// With no accepted row, buttonType is left as it is.
		if (button_id < 0)
			return;
		// Reverse lookup of the key whose label equals the accepted row's label. Example: rows
		// [charge only label, HTC sync label] with button_id 1 set buttonType to "HTC Sync".
		for (String key : map.keySet())
			if (map.get(key).equals(itemlist.get(button_id)))
				buttonType = key;
	}

	/**
	 * Back applies the accepted selection, closes, and returns true so the release is consumed;
	 * other keys get the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean handled = false;
		
		Log.d(TAG,"Key Press:"+keyCode);

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				// This compares buttonType with the internal keys, as loaded from preferences in
				// onCreate.
				takeAcceptedKey();
				// If no key matches, nothing is applied but the screen still closes.
				if(buttonType.equals(chargeOnly))
					enableChargeOnly();
				else if(buttonType.equals(htcSync))
					enableHtcSync();
				else if(buttonType.equals(disk))
					enableDiskDrive();
				else if(buttonType.equals(networkSharing))
					enableInternetSharing();
				else if(buttonType.equals(mediaSync))
					enableMediaSync();
				else if(buttonType.equals(wirelessModem))
					enableWirelessModem();
				else if(buttonType.equals(internetPassThrough))
					enableInternetPassThrough();
				
				finish();
				handled = true;
				
				break;
			}
			default:
			{
				handled = super.onKeyUp(keyCode, event);
			}
		}

		return handled;
	}

	/**
	 * Reports whether the most recent task's base intent carries the home category; onPause uses
	 * this to tell that the user left for the home screen.
	 */
	private boolean DetectGotoHome() {
		ActivityManager myActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one recent task, with no flags.
        List<ActivityManager.RecentTaskInfo> list = myActivityManager.getRecentTasks(1, 0);
        Intent intent;

        if(!list.isEmpty()) { 
        	intent = list.get(0).baseIntent; 
            // A missing base intent or missing categories counts as not home.
            if (intent != null && intent.getCategories() != null) {
	            if (intent.getCategories().contains(Intent.CATEGORY_HOME)) {
	    				return true;
	            }
            }
        }

        return false;
	}

	/**
	 * True only when the file's first line is exactly "1"; a failed read gives "" and so false.
	 */
	public boolean isUsbConnected() {
		return readFile(usbCableConnect).equals("1") ? true : false;
	}
	
	/**
	 * Returns the first line of the named file under the msm_hsusb sysfs directory, or "" when the
	 * file cannot be opened or read, or is empty.
	 */
	private String readFile(String fn) {
		String line;
		BufferedReader bufferedReader = null;
		FileReader fileReader = null;
		try {
			fileReader = new FileReader("/sys/devices/platform/msm_hsusb/" + fn);
			if (fileReader != null) {
				bufferedReader = new BufferedReader(fileReader);
			}

			if (bufferedReader != null) {
				if ((line = bufferedReader.readLine()) != null) {
					Log.d(TAG, fn + " = " + line);
					return line;
				}
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			// Both readers are closed in finally, and a failure to close is ignored.
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e1) {}
			}
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e1) {}
			}
		}
		// Reached after an IOException or an empty file.
		Log.e(TAG, "read property /sys/devices/platform/msm_hsusb/" + fn + " failed");
		return "";
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Paired with unregisterReceiver in onPause, so timeout and disconnect broadcasts are
		// handled only while the screen is in the foreground.
		registerReceiver(receiver, intentFilter);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	
		Log.d(TAG,"-onPause()");
		
		// Leaving for home applies the accepted selection as Back does and finishes; leaving any
		// other way applies nothing.
		if(DetectGotoHome()) {
			takeAcceptedKey();
			if(buttonType.equals(chargeOnly))
				enableChargeOnly();
			else if(buttonType.equals(htcSync))
				enableHtcSync();
			else if(buttonType.equals(disk))
				enableDiskDrive();
			else if(buttonType.equals(networkSharing))
				enableInternetSharing();
			else if(buttonType.equals(mediaSync))
				enableMediaSync();
			else if(buttonType.equals(wirelessModem))
				enableWirelessModem();
			else if(buttonType.equals(internetPassThrough))
				enableInternetPassThrough();
			
			finish();
		}
		
		// Runs on every pause, including right after the finish above.
		unregisterReceiver(receiver);	
	}

	@Override
	protected void onStop(){	
		super.onStop();
		
		Log.d(TAG,"-onStop()");
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		Log.d(TAG,"-onDestroy()");
	}

	/**
	 * Draws each row with its label, a summary and a toggle; the disk and network sharing rows are
	 * greyed and unchecked while unavailable.
	 */
	public class UsbListAdapter extends ArrayAdapter<String>{
		/**
		 * Taken from the outer activity's context field when the adapter is built.
		 */
		Context mContext = context;
		String[] listItem;

		public UsbListAdapter(Context context, int layoutID, String[] items) {
			super(context, layoutID, items);
			listItem = items;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			// Reuses a recycled row; otherwise it inflates the row layout for the current
			// orientation.
			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					view = mInflater.inflate(R.layout.usb_list_single_item_landscape, parent, false);
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					view = mInflater.inflate(R.layout.usb_list_single_item_portrait, parent, false);
				} else {
					view = convertView;
				}
			} else {
				view = convertView;
			}

			TextView text1 = (TextView)view.findViewById(R.id.listitem);
			TextView text2 = (TextView)view.findViewById(R.id.notes);

			ToggleButton tb = (ToggleButton)view.findViewById(R.id.toggle);

			// After invalidateViews, this leaves only the accepted row checked.
			if(button_id == position){
				tb.setChecked(true);
			}else{
				tb.setChecked(false);
			}

			String item = listItem[position];
			
			text1.setText(item);
			
			// The row kind is chosen by comparing its label with the map's labels.
			if(item.equals(map.get(htcSync))){
				text1.setTextColor(viewColor);
				text2.setTextColor(noteColor);

				text2.setText(R.string.usb_htc_sync_summary);
				
			}else if(item.equals(map.get(disk))){
				
				if(SwitchUsbSettings.isFotaDownloading(context)) {
					// Grey out the option while it is unavailable.
					text1.setTextColor(0xFFAAAAAA);
					text2.setTextColor(0xFFAAAAAA);
					// Forced off even when this is the accepted row, since FOTA state can change
					// after onCreate chose the starting row.
					tb.setChecked(false);
				} else {
					text1.setTextColor(viewColor);
					text2.setTextColor(noteColor);
				}

				text2.setText(R.string.usb_disk_drive_summary);

			}else if(item.equals(map.get(networkSharing))){
				
				if(SwitchUsbSettings.isHotspotEnabled(prefs)) {
					// Grey out the option while it is unavailable.
					text1.setTextColor(0xFFAAAAAA);
					text2.setTextColor(0xFFAAAAAA);
					// Likewise forced off while the hotspot is enabled.
					tb.setChecked(false);
				} else {
					text1.setTextColor(viewColor);
					text2.setTextColor(noteColor);
				}
				
				text2.setText(R.string.usb_internet_sharing_summary);

			}else if(item.equals(map.get(mediaSync))){
				text1.setTextColor(viewColor);
				text2.setTextColor(noteColor);

				text2.setText(R.string.usb_media_sync_summary);
				
			}else if(item.equals(map.get(chargeOnly))){
				text1.setTextColor(viewColor);
				text2.setTextColor(noteColor);

				text2.setText(R.string.usb_charge_only_summary);
				
			}else if(item.equals(map.get(internetPassThrough))){
				text1.setTextColor(viewColor);
				text2.setTextColor(noteColor);

				text2.setText(R.string.usb_internet_pass_through_summary);
				
			}else if(item.equals(map.get(wirelessModem))){
				text1.setTextColor(viewColor);
				text2.setTextColor(noteColor);

				text2.setText(R.string.usb_wireless_modem_summary);
			}
			return view;
		}
	}
}
