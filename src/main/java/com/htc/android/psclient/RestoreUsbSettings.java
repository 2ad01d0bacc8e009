/*
 * Shows a preference screen for the default USB connection type and for whether to ask on each
 * connection, and keeps both in the shared preferences file pimSyncPref. The type is stored as one
 * of the fixed English keys below, while the screen shows the matching localized label. Each tap
 * on the type preference calls init(), which rebuilds the list of types the device offers and the
 * key-to-label map. The chosen label is turned back into a key by the set methods. A receiver
 * keeps the ask check box in step with broadcasts from UsbConnectionSettings while the activity
 * exists.
 */
package com.htc.android.psclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.htc.android.psclient.common.PCSCCheckBoxPreference;
import com.htc.android.psclient.common.PSCommon;
import com.htc.preference.HtcPreference;
import com.htc.preference.HtcPreferenceActivity;
import com.htc.widget.HtcAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class RestoreUsbSettings extends HtcPreferenceActivity {
	private String TAG = "RestoreUsbSettings";
	private String prefName = "pimSyncPref";
	private String dontAsk = "dont_ask";
	private String KEY_ASK_ME = "ask_me";
	private String KEY_CONNECTION_TYPE = "connection_type";
	private String defaultConnectionType = "default_type";
	/**
	 * These English strings are the values written under default_type and the keys of map; they
	 * are never shown, so changing one stops values already stored from being recognised.
	 */
	private String chargeOnly = "Charge Only";
	private String htcSync = "HTC Sync";
	private String disk = "Disk drive";
	private String networkSharing= "Mobile network sharing";
	private String mediaSync = "Media Sync";
	private String wirelessModem = "Wireless Modem";
	private String internetPassThrough = "Internet pass through";
	/**
	 * Localized labels loaded in onCreate; init() reads them, which works because init() is only
	 * called from the click listener registered after they are loaded.
	 */
	private String htc_sync;
	private String disk_drive;
	private String internet_sharing;
	private String media_sync;
	private String charge_only;
	private String wireless_modem;
	private String internet_pass_through;
	/**
	 * Labels of the available types in display order, copied from itemlist, so a dialog index can
	 * be mapped back through itemlist.get.
	 */
	private String[] items;
	private int button_id;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor editor;
	private IntentFilter connectionTypeFilter;
	private PCSCCheckBoxPreference askAgain;
	private HtcPreference defaultType;
	private ArrayList<String> itemlist = new ArrayList <String>();
	/**
	 * Fixed key to localized label for the available types only, so map.get on an unavailable key
	 * yields null.
	 */
	private HashMap<String,String> map = new HashMap <String,String>();
	private String function;
	private String state;
	private Context context; 
	private int textHeight;
	
	private BroadcastReceiver ConnectionTypeReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The check box is the inverse of dont_ask: a broadcast saying don't-ask was checked
			// clears it, and the unchecked broadcast sets it; other actions are ignored.
			if (action.equals(UsbConnectionSettings.INTENT_DONTASK_CHECKED)) {
				askAgain.setChecked(false);
				
				if (PSCommon.debug) {
                    Log.d(TAG,"received intent: " + UsbConnectionSettings.INTENT_DONTASK_CHECKED );
                }
			}
			else if (action.equals(UsbConnectionSettings.INTENT_DONTASK_UNCHECKED)) {
				askAgain.setChecked(true);
				
				if (PSCommon.debug) {
                    Log.d(TAG,"received intent: " + UsbConnectionSettings.INTENT_DONTASK_UNCHECKED );
                }
			}
		}
		
	};
	
	@Override
    protected void onCreate(Bundle icicle) {
		
	    super.onCreate(icicle);
	    Log.d(TAG, "-onCreate()");
	    context = getBaseContext();
	    
	    connectionTypeFilter = new IntentFilter();
	    connectionTypeFilter.addAction(UsbConnectionSettings.INTENT_DONTASK_CHECKED);
	    connectionTypeFilter.addAction(UsbConnectionSettings.INTENT_DONTASK_UNCHECKED);
	    // Registered here and unregistered in onDestroy, so the receiver lives as long as this
	    // activity instance.
	    registerReceiver(ConnectionTypeReceiver, connectionTypeFilter);
	    
	    prefs = getSharedPreferences(prefName, Context.MODE_WORLD_READABLE);
	 
		editor =prefs.edit();
	    addPreferencesFromResource(R.layout.usb_connection_type_settings);
	    
	    defaultType =(HtcPreference)findPreference(KEY_CONNECTION_TYPE);
	    defaultType.setOnPreferenceClickListener( new HtcPreference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(HtcPreference preference) {
				init();
				// Preselects the stored type. If that type is not in the map, map.get gives null
				// and indexOf(null) gives -1, so no radio button is selected. For example, a
				// stored Disk drive on a device without it was already switched to Charge Only by
				// init(), which gives index 0 when Charge Only is offered.
				button_id = itemlist.indexOf(map.get(function));
				new HtcAlertDialog.Builder(RestoreUsbSettings.this)
					.setTitle(R.string.usb_choose_type)
					.setSingleChoiceItems(items, button_id, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								/* User clicked on a radio button do some stuff */
								button_id = whichButton;
							}
						}	
					)
					.setPositiveButton(R.string.usb_done, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
						        /* User clicked Yes so do some stuff */
								// no type chosen (-1): nothing is set
								function = button_id < 0 ? "" : itemlist.get(button_id);
								// function now holds a localized label, and each test compares it
								// with one type's label; types absent from map compare against
								// null and never match.
								if(function.equals(map.get(chargeOnly)))
									setChargeOnly();
								if(function.equals(map.get(htcSync)))
									setHtcSync();
								if(function.equals(map.get(disk)))
									setDiskDrive();
								if(function.equals(map.get(networkSharing)))
									setInternetSharing();
								if(function.equals(map.get(mediaSync)))
									setMediaSync();
								if(function.equals(map.get(wirelessModem)))
									setWirelessModem();
								if(function.equals(map.get(internetPassThrough)))
									setInternetPassThrough();
						        dialog.dismiss();
								
							}
						}
					)
				.show();
			// Returning false leaves the preference's own click handling to run as well.
			return false;
			}
		});
	    
    	askAgain = (PCSCCheckBoxPreference)findPreference(KEY_ASK_ME); 
    	
    	textHeight = context.getResources().getDimensionPixelSize(R.dimen.ask_me_text_high);
    	askAgain.setTextViewHeight(textHeight);
		// dont_ask defaults to false, so the first visit shows the ask box checked.
		boolean checked = prefs.getBoolean(dontAsk, false);
		askAgain.setOnPreferenceClickListener(new HtcPreference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(HtcPreference preference) {
				// Stores the inverse of the box's state as seen when the listener runs, keeping
				// dont_ask true exactly when the box reads unchecked.
				if(askAgain.isChecked()){
					editor.putBoolean(dontAsk, false);
					editor.commit();
				}
				else {
					editor.putBoolean(dontAsk, true);
					editor.commit();
				}
				return false;
				}
			});
		
		htc_sync = getResources().getString(R.string.usb_htc_sync);
		disk_drive = getResources().getString(R.string.usb_disk_drive);
		internet_sharing = getResources().getString(R.string.usb_internet_sharing);
		media_sync = getResources().getString(R.string.usb_media_sync);
		charge_only = getResources().getString(R.string.usb_charge_only);
		wireless_modem = getResources().getString(R.string.usb_wireless_modem);
		internet_pass_through = getResources().getString(R.string.usb_internet_pass_through);
		state = Environment.getExternalStorageState();
		// The stored key falls back to Charge Only when none exists, and Disk drive is shown as
		// Charge Only when the device lacks it; the stored value itself is not changed here.
		function = prefs.getString(defaultConnectionType, chargeOnly);
		if(!PSCommon.isDiskDriveAvaliable() && function.equals(disk))
			function = chargeOnly;
		defaultType.setSummary(getType(function));
		// Writes dont_ask back with the value just read, so the key is present in the file after
		// the first visit even if it was missing.
		if(!checked) {
			askAgain.setChecked(true);
			editor.putBoolean(dontAsk, false);
			editor.commit();
		}
		else{
			askAgain.setChecked(false);
			editor.putBoolean(dontAsk, true);
			editor.commit();
		}
	}
	
	/**
	 * Rebuilds itemlist, map and items in a fixed order from the current availability checks, and
	 * reloads function from preferences with the same Disk drive fallback as onCreate. Clearing
	 * first matters because the lists are reused across taps and would otherwise gain duplicates.
	 */
	private void init() {
		itemlist.clear();
		map.clear();
		if(PSCommon.isChargeOnlyAvaliable()){
			itemlist.add(charge_only);
			map.put(chargeOnly, charge_only);
		}	
		if(PSCommon.isHTCSyncAvaliable()){
			itemlist.add(htc_sync);
			map.put(htcSync, htc_sync);
		}	
		function = prefs.getString(defaultConnectionType, chargeOnly);
		if(PSCommon.isDiskDriveAvaliable()){
			itemlist.add(disk_drive);	
			map.put(disk, disk_drive);
		}
		else if(function.equals(disk) )
			function = chargeOnly;
		
		if(PSCommon.isInternetSharingAvaliable()){
			itemlist.add(internet_sharing);	
			map.put(networkSharing, internet_sharing);
		}
		if(PSCommon.isMediaSyncAvaliable()){
			itemlist.add(media_sync);	
			map.put(mediaSync, media_sync);
		}
		if(PSCommon.isWirelessModemAvaliable()){
			itemlist.add(wireless_modem);	
			map.put(wirelessModem, wireless_modem);
		}
		if(PSCommon.isInternetPassThroughAvaliable()){
			itemlist.add(internet_pass_through);
			map.put(internetPassThrough, internet_pass_through);
		}
		// An empty list gives an empty dialog, and button_id then stays -1.
		items = new String[itemlist.size()];
		for (int i=0; i<itemlist.size(); i++)
			items[i] = itemlist.get(i);
	}
	
	/**
	 * Converts a stored key to its localized label; any unknown key, including Charge Only itself,
	 * falls to the last branch.
	 */
	public String getType(String func){
		    if(func.equals(htcSync))
		    	return getResources().getString(R.string.usb_htc_sync);
		    else if(func.equals(disk))
		    	return getResources().getString(R.string.usb_disk_drive);
		    else if(func.equals(networkSharing))
		    	return getResources().getString(R.string.usb_internet_sharing);
		    else if(func.equals(mediaSync))
		    	return getResources().getString(R.string.usb_media_sync);
		    else if(func.equals(wirelessModem))
		    	return getResources().getString(R.string.usb_wireless_modem);
		    else if(func.equals(internetPassThrough))
		    	return getResources().getString(R.string.usb_internet_pass_through);
		    else
		    	return getResources().getString(R.string.usb_charge_only);
	}
	
	/**
	 * Each setter updates the summary, stores the English key and commits synchronously, so the
	 * value is on disk before the dialog is dismissed.
	 */
	private void setChargeOnly(){
		defaultType.setSummary(R.string.usb_charge_only);
		editor.putString(defaultConnectionType,chargeOnly);
		editor.commit(); 
	}

	private void setHtcSync(){
		defaultType.setSummary(R.string.usb_htc_sync);
		editor.putString(defaultConnectionType,htcSync);
		editor.commit(); 
	}
	
	private void setDiskDrive(){		
		defaultType.setSummary(R.string.usb_disk_drive);
		editor.putString(defaultConnectionType,disk);
		editor.commit(); 
	}
	
	private void setInternetSharing(){
		defaultType.setSummary(R.string.usb_internet_sharing);
		editor.putString(defaultConnectionType, networkSharing);
		editor.commit(); 
	}
	
	private void setMediaSync(){
		defaultType.setSummary(R.string.usb_media_sync);
		editor.putString(defaultConnectionType, mediaSync);
		editor.commit(); 
	}
	
	private void setWirelessModem(){
		defaultType.setSummary(R.string.usb_wireless_modem);
		editor.putString(defaultConnectionType, wirelessModem);
		editor.commit(); 
	}
	
	private void setInternetPassThrough(){
		defaultType.setSummary(R.string.usb_internet_pass_through);
		editor.putString(defaultConnectionType, internetPassThrough);
		editor.commit(); 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(ConnectionTypeReceiver);
	}
}
