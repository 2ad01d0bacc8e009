/*
 * Lets the user choose how a connected USB cable is used, from the modes PSCommon reports as
 * available, then switches the device into that mode and remembers it. onStart reads a sysfs cable
 * node; when unplugged it shows a dialog, otherwise it builds itemlist (localized labels in
 * display order) and map (internal mode key to label), and restores the last applied key from
 * shared preferences under prevType. Row clicks only move button_id; the Done button turns the
 * chosen label back into one enable* method, which stops the other modes, saves its key and
 * updates the notification through UsbConnectedReceiver. A receiver registered in onStart closes
 * the screen when the cable is unplugged or UsbConnectionSettings broadcasts. Static helpers query
 * the checkin and download providers, and a hotspot flag in preferences, to grey out the disk
 * drive and network sharing rows.
 */
package com.htc.android.psclient;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.ConditionVariable;
import android.os.Environment;
import android.os.SystemProperties;
import android.provider.Downloads;
import android.provider.Settings;
import android.provider.htcCheckin;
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
import com.htc.widget.HtcAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class SwitchUsbSettings extends Activity {
	private static String TAG = "SwitchUsbSettings";
	/**
	 * checkDownloadStatus reads columns by position (1 = status, 2 = _data, 3 = lastmod), so the
	 * order of this array must not change.
	 */
	private static final String[] QUERY_PROJECTION = new String[] {
	    "entity",           //COLUMN_INDEX_ENTITY_
	    "status",           //COLUMN_INDEX_STATUS_
	    "_data",            //COLUMN_INDEX_DOWNLOAD_FILENAME_
      "lastmod"           //COLUMN_INDEX_LAST_MODIFICATION          
	};
	/**
	 * Holds one row of the checkin message provider; getUpdateInfo builds it only when link is
	 * non-empty, and checkDownloadStatus uses link to match download rows.
	 */
	public static class UpdateInfo
	{
	    String link;
	    String version;
	    String feature;
	    String size;

	  public UpdateInfo(String mLink, String mVersion, String mFeature, String mSize)
	  {
	    this.link = mLink;
	    this.version = mVersion;
      this.feature = mFeature;
      this.size = mSize;
	  }
	}
	/**
	 * Results of checkDownloadStatus; isFotaDownloading acts only on DOWNLOAD_STATUS_DOWNLOADING,
	 * so the other three all count as "not downloading".
	 */
	public static final int DOWNLOAD_STATUS_NONE = 0;
	public static final int DOWNLOAD_STATUS_DOWNLOADING = 1;
	public static final int DOWNLOAD_STATUS_FAILED = 2;
	public static final int DOWNLOAD_STATUS_SUCCESSED = 3;
	
	
	/**
	 * buttonType holds an internal key right after the preference read, but a localized label
	 * after a row click or Done, so comparisons against it must use the matching form. prevType is
	 * the preference key under which the last applied mode's internal key is stored.
	 */
	private String buttonType, prevType = "previous_type", mapStr, prefName = "pimSyncPref";
	public ListView list;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor editor;
  /**
   * Action strings this class only broadcasts; starting and stopping the sharing features is left
   * to whatever receives them.
   */
  private String startNetworkSharing = "com.htc.android.startIS";
  private String stopNetworkSharing = "com.htc.android.stopIS";
  private String startInternetPassThrough = "com.htc.android.start_IPT";
  private String stopInternetPassThrough = "com.htc.android.stop_IPT";
  private String ACTION_MEDIASYNC = "com.htc.mpt.SYNC_FILE";

  /**
   * Internal mode keys; these, not the localized labels, are saved in prefs, used as map keys and
   * passed to getType, so they must stay stable across languages.
   */
  private String chargeOnly = "Charge Only", htcSync = "HTC Sync", disk = "Disk drive",
  networkSharing = "Mobile network sharing", mediaSync = "Media Sync", wirelessModem ="Wireless Modem", 
  internetPassThrough = "Internet pass through";
	/**
	 * button_id is the itemlist index of the row drawn as checked and the one Done applies; it is
	 * -1 when the saved mode has no row.
	 */
	private int button_id = 0, prev_btn_id;

  /**
   * Never opened, so block(6000) in stopHtcSync simply waits the full six seconds.
   */
  private ConditionVariable pause = new ConditionVariable();
  /**
   * Node name only; readFile adds the sysfs directory in front of it.
   */
  private String usbCableConnect = "usb_cable_connect";
  
  private IntentFilter connectionTypeFilter;

  /**
   * Most enable methods broadcast their constant before the cable check, so listeners hear the
   * choice even when unplugged; enableWirelessModem sends INTENT_WIRELESSMODEM only when the cable
   * is connected.
   */
  public String INTENT_CHARGEONLY = "INTENT_CHARGEONLY";
  public String INTENT_HTCSYNC = "INTENT_HTCSYNC";
  public String INTENT_DISK = "INTENT_DISK";
  public String INTENT_NETWORKSHARING = "INTENT_NETWORKSHARING";
  public String INTENT_MEDIASYNC = "INTENT_MEDIASYNC";
  public String INTENT_WIRELESSMODEM = "INTENT_WIRELESSMODEM";
  public String INTENT_INTERNETPASSTHROUGH = "INTENT_INTERNETPASSTHROUGH";

  /**
   * Loaded in onStart from XML for enabled rows; greyed rows use a fixed grey instead.
   */
  private ColorStateList viewColor = null, noteColor = null;
  private Context context;

  /**
   * items is the array copy of itemlist given to the adapter. map holds an entry only for modes
   * available on this device, so map.get(key) != null is how the enable methods test whether a
   * mode exists.
   */
  private  String[] items;
  private ArrayList<String> itemlist = new ArrayList<String>();
  private HashMap<String, String> map = new HashMap<String, String>();
  
  /**
   * The screen is rebuilt on every start rather than once, so availability, download state and
   * hotspot state are re-read each time it becomes visible again.
   */
  @Override
  protected void onStart() {
    super.onStart();
    Log.d(TAG, "-onStart()");
    // Clear previous data, otherwise it will duplicate
    itemlist.clear();
    map.clear();
    items = null;

    // context is used by the enable methods, the adapter and stopHtcSync, so none of them may run
    // before this assignment.
    context = getBaseContext();
    
    // The receiver is registered here and unregistered in onDestroy; it finishes the activity on a
    // disconnect or a settings broadcast.
    connectionTypeFilter = new IntentFilter();
    connectionTypeFilter.addAction(UsbConnectionSettings.INTENT_USBCONNECTIONSETTINGS);
    connectionTypeFilter.addAction(UsbConnectedReceiver.INTENT_BATTERY_CHANGE);
    registerReceiver(ConnectionTypeReceiver, connectionTypeFilter);
    
    // Waits 100 ms before reading the node. When unplugged, the notification is cleared and dialog
    // 0 is shown, whose button and keys finish the activity.
    if (!isUsbConnected(100)) {
      UsbConnectedReceiver.setUsbToPCNotification(context, null, false, false);
      showDialog(0);
    }
    else
    {
      // Each orientation has its own layout; any other value, such as undefined, logs and closes
      // the screen.
      int orientation = this.getResources().getConfiguration().orientation;
      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        setContentView(R.layout.switch_usb_setting_ui_landscape_mode);
      }
      else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        setContentView(R.layout.switch_usb_setting_ui_portrait_mode);
      }
      else {
        Log.e(TAG, "orientation = " + orientation);
        finish();
        return;
      }
      
      // A failure to load either colour list is only logged; the colour fields keep their previous
      // values.
      try {
            XmlResourceParser xpp = this.getResources().getXml(R.drawable.usb_list_single_item_text_view);
            viewColor = ColorStateList.createFromXml(this.getResources(), xpp);
            xpp = this.getResources().getXml(R.drawable.usb_list_single_item_note);
            noteColor = ColorStateList.createFromXml(this.getResources(), xpp);
          } catch (Exception e) {
           e.printStackTrace(); 
          }
      

      // Each required view is checked and a missing one closes the screen, so later code can use
      // them without null checks.
      TextView title = (TextView) findViewById(com.htc.R.id.title);
      if (title == null) {
        Log.e(TAG, "title = null");
        finish(); return;
        }
      
      TextView title_shadow = (TextView) findViewById(com.htc.R.id.title_shadow);
      if (title_shadow == null) {
        Log.e(TAG, "title_shadow = null");
        finish(); return;
        }
      
      
      Button done = (Button) findViewById(com.htc.R.id.dialogButtonPositive);
      if (done == null) {
        Log.e(TAG, "done = null");
        finish(); return;
        }
      
      CheckBox askAgain = (CheckBox) findViewById(R.id.checkbox);
      if (askAgain == null) {
        Log.e(TAG, "askAgain = null");
        finish(); return;
        }
      
      list = (ListView) findViewById(R.id.listview);
      if (list == null) {
        Log.e(TAG, "list = null");
        finish(); return;
        }

      title.setText(R.string.usb_settings_title);
      title_shadow.setText(R.string.usb_settings_title);
      String htc_sync = this.getResources().getString(R.string.usb_htc_sync);
      String disk_drive = this.getResources().getString(R.string.usb_disk_drive);
      String internet_sharing = this.getResources().getString(R.string.usb_internet_sharing);
      String media_sync = this.getResources().getString(R.string.usb_media_sync);
      String charge_only = this.getResources().getString(R.string.usb_charge_only);
      String wireless_modem = this.getResources().getString(R.string.usb_wireless_modem);
      String internet_pass_through = this.getResources().getString(R.string.usb_internet_pass_through);

      // With nothing saved yet, the chargeOnly key is used as the saved mode.
      prefs = getSharedPreferences(prefName, Context.MODE_WORLD_READABLE);
      editor = prefs.edit();
      buttonType = prefs.getString(prevType, chargeOnly);

      // The order of these checks is the order of the rows. When disk drive is unavailable, or its
      // download check is true, a saved disk mode falls back to chargeOnly; a saved network
      // sharing mode does the same when the hotspot flag is set, so the checked row is never a
      // greyed one.
      if(PSCommon.isChargeOnlyAvaliable())
      {
        itemlist.add(charge_only);
        map.put(chargeOnly, charge_only);
        
      }
      if(PSCommon.isHTCSyncAvaliable())
      {
        itemlist.add(htc_sync);
        map.put(htcSync, htc_sync);
      }
      if(PSCommon.isDiskDriveAvaliable())
      {
        itemlist.add(disk_drive);
        map.put(disk, disk_drive);
        if(isFotaDownloading(context))
          if(buttonType.equals(disk))
            buttonType = chargeOnly;
      }
      else
      {
        if(buttonType.equals(disk))
          buttonType = chargeOnly;
      }
      if(PSCommon.isInternetSharingAvaliable())
      {
        itemlist.add(internet_sharing);
        map.put(networkSharing, internet_sharing);
        if(isHotspotEnabled(prefs))
          if(buttonType.equals(networkSharing))
            buttonType = chargeOnly;
      }
      if(PSCommon.isMediaSyncAvaliable())
      {
        itemlist.add(media_sync);
        map.put(mediaSync, media_sync);
      }
      if(PSCommon.isWirelessModemAvaliable())
      {
        itemlist.add(wireless_modem);
        map.put(wirelessModem, wireless_modem);
      }
      if(PSCommon.isInternetPassThroughAvaliable())
      {
        itemlist.add(internet_pass_through);
        map.put(internetPassThrough, internet_pass_through);
      }
       
      // The adapter takes an array, so the label list is copied in the same order.
      items = new String[itemlist.size()];
      for(int i=0; i<itemlist.size(); i++)
      {
        items[i] = itemlist.get(i);
      }
      // A saved key whose mode has no row gives a null label and indexOf(null) returns -1. For
      // example, a saved "Media Sync" on a device without media sync leaves button_id at -1, no
      // row checked, and Done applying nothing.
      mapStr = map.get(buttonType);
      prev_btn_id = itemlist.indexOf(mapStr);
      button_id = prev_btn_id;
      askAgain.setVisibility(View.INVISIBLE);

      list.setAdapter(new UsbListAdapter(context, R.layout.usb_list_single_item, items));
      
      // A click on the disk drive or network sharing row while it is greyed is ignored, leaving
      // button_id unchanged; otherwise button_id moves and invalidateViews redraws every row so
      // getView moves the toggle.
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
              // buttonType now holds the clicked row's label, so it is compared with map values,
              // not with the internal keys.
              buttonType = itemlist.get(position);
              if((isFotaDownloading(context) && buttonType.equals(map.get(disk)))
                  || (isHotspotEnabled(prefs) && (buttonType.equals(map.get(networkSharing))) ))
              {
                  //do nothing
              }
              else
              {
                button_id = position;
                if(PSCommon.debug)Log.d(TAG, "position = "+position);
                list.invalidateViews();
               
              }
              
             
            }
          }); 
      
      // Done applies the selection and always closes the screen afterwards, even when nothing
      // matched.
      done.setText(R.string.usb_done);
      done.setOnClickListener( new android.view.View.OnClickListener()
      {
          public void onClick(View view)
          {   
            // The choice comes from button_id, the last row accepted by the click listener. A
            // click on a greyed row never changes it. With no row chosen (-1) nothing is applied.
            buttonType = button_id < 0 ? "" : itemlist.get(button_id);

            // Labels are compared with map values; for a mode with no row, map.get returns null
            // and equals(null) is false, so only listed modes can fire. The download and hotspot
            // tests are repeated because the state may have changed since the click.
            if(buttonType.equals(map.get(chargeOnly)))
              enableChargeOnly();
            if(buttonType.equals(map.get(htcSync)) )
              enableHtcSync();
            if(buttonType.equals(map.get(disk)))
            {
              if(!isFotaDownloading(context))
                enableDiskDrive();
            }
            if(buttonType.equals(map.get(networkSharing)))
            {
              if(!isHotspotEnabled(prefs))
                enableInternetSharing();
            }
            if(buttonType.equals(map.get(mediaSync)))
              enableMediaSync();
            if(buttonType.equals(map.get(wirelessModem)))
              enableWirelessModem();
            if(buttonType.equals(map.get(internetPassThrough)))
              enableInternetPassThrough();
            
            finish();
          }
      });
     }
  
  }

	/**
	 * Stops PSService, clears the AT-command flag, marks PCC off and broadcasts stopPCTool. When
	 * isStoppedByIS is true (the network sharing path), ADB is left alone. Otherwise ADB is turned
	 * off, and with PCC on it is turned back on after six seconds unless UsbStartAdbService
	 * recorded that it started ADB itself.
	 */
	private void stopHtcSync(boolean isStoppedByIS)
	{
		Log.d(TAG, "To stop htc sync");
		Log.d(TAG, "Try to stop PSService.");
		context.stopService(new Intent(context, PSService.class));
		UsbConnectedReceiver.mAtCommandServerStarted = false;
		if(!isStoppedByIS)
		{
		  if (isPCCOn())
		  {
  		  // Runs on its own thread so the six-second wait does not hold up the UI thread or the
  		  // rest of the switch.
  		  Thread th= new Thread (new Runnable () {
  	      public void run() {
  	        Settings.Secure.putInt(getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
  	        if(PSCommon.debug) Log.d(TAG, "PCC is on, pause 6 secs.");
  	        pause.block(6000);
  	        if(!UsbStartAdbService.isAdbStartByMe(context)) {
  	          Settings.Secure.putInt(getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
  	          } 
  	        UsbStartAdbService.setAdbStartByMe(context, false);
  	        }
  	       });
  	       th.start();
		  }
		  else
		  {
        if (UsbStartAdbService.isAdbStartByMe(context)) {
          Settings.Secure.putInt(getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
          }
        UsbStartAdbService.setAdbStartByMe(context, false);
		  }
		}
		
		setPCCOff();
		context.sendBroadcast(new Intent("action.stopPCTool"));
	}
	
	/**
	 * Pattern shared by the enable methods: broadcast, check the cable with no delay, stop sync if
	 * it was the saved mode, stop every other mode that has a row, save the new key, then update
	 * the notification with getType's label.
	 */
	private void enableChargeOnly() 
	{
		Log.d(TAG, "-enableChargeOnly()");
    context.sendBroadcast(new Intent(INTENT_CHARGEONLY));

		if(!isUsbConnected(0))
    {
      Log.d(TAG,"USB cable is disconnected, do nothing");
    }
    else
    {
      // The previous mode must be read before the editor below overwrites it; in the reverse
      // order, sync would never be stopped.
      String tempType = prefs.getString(prevType, chargeOnly);
      if(tempType.equals(htcSync))
        stopHtcSync(false);

      if(map.get(disk) != null)
      {
        // Unmounting runs on a separate thread that nobody waits for, so the preference and
        // notification update before the unmount finishes.
        new Thread() {
          public void run() {
            MountStorage.unmountAsUsbStorage();
            }
          }.start();
      }

      if(map.get(networkSharing) != null)
        context.sendBroadcast(new Intent(stopNetworkSharing));

      if(map.get(mediaSync) != null)
        context.stopService(new Intent(ACTION_MEDIASYNC));

      if(map.get(wirelessModem) != null)
        SystemProperties.set("service.modem.enable", "0");
      
      if(map.get(internetPassThrough) != null)
      {
        context.sendBroadcast(new Intent(stopInternetPassThrough));
      }
      
      editor.putString(prevType, chargeOnly);
      editor.commit();
      UsbConnectedReceiver.setUsbToPCNotification(context, this.getType(chargeOnly), true, false);
    }
    
	}

	/**
	 * Starts the PC tool and, on a background thread, waits for the sync services and for network
	 * sharing to stop before launching UsbPCCDetectingActivity.
	 */
	private void enableHtcSync() 
	{
	  Log.d(TAG, "-enableHtcSync()");
	  sendBroadcast(new Intent(INTENT_HTCSYNC));
	    
    if(!isUsbConnected(0))
    {
      Log.d(TAG, "USB cable is disconnected, do nothing");
    }
    else
    {
      context.sendBroadcast(new Intent("action.startPCTool"));

      if(map.get(disk) != null)
      {
        new Thread() {
          public void run() {
            MountStorage.unmountAsUsbStorage();
            }
          }.start();
      }
			
      // isNSStopped is set false only when network sharing exists, so the wait loop below then
      // waits for other code to set it true; without network sharing it starts true and the wait
      // is skipped.
      if(map.get(networkSharing) != null)
      {
        UsbConnectedReceiver.isNSStopped = false;
        context.sendBroadcast(new Intent(stopNetworkSharing));
      }
      else 
      {
        UsbConnectedReceiver.isNSStopped = true;
      }
      

      if(map.get(mediaSync) != null)
        context.stopService(new Intent(ACTION_MEDIASYNC));

      if(map.get(wirelessModem) != null)
        SystemProperties.set("service.modem.enable", "0");
      
      if(map.get(internetPassThrough) != null)
      {
        context.sendBroadcast(new Intent(stopInternetPassThrough));
      }
      
      editor.putString(prevType, htcSync);
      editor.commit();
      
      
      UsbConnectedReceiver.setUsbToPCNotification(context, this.getType(htcSync), true, false);
      
      // First loop: up to 5 rounds of 2 s, starting ObexService until its flag is set, then
      // PSService. For example, Obex up after round 1 and AT after round 2 ends the loop at count
      // 2. Second loop: up to 20 waits of 1 s for network sharing. Worst case is about 30 s before
      // giving up.
      Thread th= new Thread (new Runnable () {
        public void run() {
          int count = 0;
          Intent intent = new Intent();
          // A fresh, never-opened ConditionVariable, so each block call is a plain timed wait.
          ConditionVariable pause = new ConditionVariable();
          
          while( (!UsbConnectedReceiver.mAtCommandServerStarted || !UsbConnectedReceiver.mObexServerStarted) && count < 5)
          {
            Log.d(TAG,"Service not start up block 2 secs.");
            Log.d(TAG, "Obex startup = "+UsbConnectedReceiver.mObexServerStarted);
            Log.d(TAG, "ATCommand startup = "+UsbConnectedReceiver.mAtCommandServerStarted);
            
            if(!UsbConnectedReceiver.mObexServerStarted)
            {
              context.startService(new Intent(context, ObexService.class));
            }
            else
            {
              if(!UsbConnectedReceiver.mAtCommandServerStarted)
                context.startService(new Intent(context, PSService.class));
            }
            pause.block(2000);
            count++;
          }
          
          count = 0;
          while(!UsbConnectedReceiver.isNSStopped && count < 20)
          {
            Log.d(TAG,"Network Sharing is not stopped, block 1 sec.");
            pause.block(1000);
            count++;
          }
          
          if(UsbConnectedReceiver.isNSStopped)
          {
            // Started from the stored context rather than this activity, which has already
            // finished, so FLAG_ACTIVITY_NEW_TASK is needed.
            intent.setClass(context, UsbPCCDetectingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
          }
          }
         });
         th.start();
    }
	}

	/**
	 * Unlike the other enable methods, the network sharing stop is broadcast without checking map.
	 * Mounting happens only when isInternalStorageExisted reports mounted, read-only or shared
	 * storage.
	 */
	private void enableDiskDrive() 
	{
	  Log.d(TAG, "-enableDiskDrive()");
	  context.sendBroadcast(new Intent(INTENT_DISK));
    
		if(!isUsbConnected(0))
    {
		  Log.d(TAG,"USB cable is disconnected, do nothing");
    }
    else
    {
      String tempType = prefs.getString(prevType, chargeOnly);
      if(tempType.equals(htcSync))
        stopHtcSync(false);

      context.sendBroadcast(new Intent(stopNetworkSharing));
      
      if(map.get(mediaSync) != null)
        context.stopService(new Intent(ACTION_MEDIASYNC));

      if(map.get(wirelessModem) != null)
        SystemProperties.set("service.modem.enable", "0");
      
      if(map.get(internetPassThrough) != null)
      {
        context.sendBroadcast(new Intent(stopInternetPassThrough));
      }
      
      editor.putString(prevType, disk);
      editor.commit();
      // The notification sound setting comes from MountStorage, unlike the other modes, which pass
      // false.
      UsbConnectedReceiver.setUsbToPCNotification(context, this.getType(disk), true, 
                    MountStorage.getPlayNotificationSounds());

      if(isInternalStorageExisted())
      {
        MountStorage.mountAsUsbStorage();
      }
    }
		
	}

	/**
	 * Calls stopHtcSync(true) so the ADB setting is not touched when leaving sync for network
	 * sharing; the start broadcast is sent after disk, media sync and the modem are stopped.
	 */
	private void enableInternetSharing() 
	{
	  Log.d(TAG, "-enableInternetSharing()");
	  context.sendBroadcast(new Intent(INTENT_NETWORKSHARING));
    
    if(!isUsbConnected(0))
    {
      Log.d(TAG,"USB cable is disconnected, do nothing");
    }
    else
    {
      String tempType = prefs.getString(prevType, chargeOnly);
      if(tempType.equals(htcSync))
        stopHtcSync(true);

      if(map.get(disk) != null)
      {
        new Thread() {
          public void run() {
            MountStorage.unmountAsUsbStorage();
            }
          }.start();
      }
      
      if(map.get(mediaSync) != null)
        context.stopService(new Intent(ACTION_MEDIASYNC));

      if(map.get(wirelessModem) != null)
        SystemProperties.set("service.modem.enable", "0");

      context.sendBroadcast(new Intent(startNetworkSharing));

      editor.putString(prevType, networkSharing);
      editor.commit();
      UsbConnectedReceiver.setUsbToPCNotification(context, this.getType(networkSharing), true, false);
    }
    
	}

	/**
	 * The media sync service is started through its action only after every other mode with a row
	 * has been stopped.
	 */
	private void enableMediaSync() 
	{
	  Log.d(TAG, "-enableMediaSync()");
	  context.sendBroadcast(new Intent(INTENT_MEDIASYNC));
    
    if(!isUsbConnected(0))
    {
      Log.d(TAG,"USB cable is disconnected, do nothing");
    }
    else
    {
      String tempType = prefs.getString(prevType, chargeOnly);
      if(tempType.equals(htcSync))
        stopHtcSync(false);

      if(map.get(disk) != null)
      {
        new Thread() {
          public void run() {
            MountStorage.unmountAsUsbStorage();
            }
          }.start();
      }

      if(map.get(networkSharing) != null)
        context.sendBroadcast(new Intent(stopNetworkSharing));

      if(map.get(wirelessModem) != null)
        SystemProperties.set("service.modem.enable", "0");
      
      if(map.get(internetPassThrough) != null)
      {
        context.sendBroadcast(new Intent(stopInternetPassThrough));
      }

      context.startService(new Intent(ACTION_MEDIASYNC));

      editor.putString(prevType, mediaSync);
      editor.commit();
      UsbConnectedReceiver.setUsbToPCNotification(context, this.getType(mediaSync), true, false);
    }
	}
	
	/**
	 * Stops sync, disk drive and media sync, then broadcasts the start action.
	 */
	private void enableInternetPassThrough() 
  {
    Log.d(TAG, "-enableInternetPassThrough()");
    context.sendBroadcast(new Intent(INTENT_INTERNETPASSTHROUGH));
    
    if(!isUsbConnected(0))
    {
      Log.d(TAG,"USB cable is disconnected, do nothing");
    }
    else
    {
      String tempType = prefs.getString(prevType, chargeOnly);
      if(tempType.equals(htcSync))
        stopHtcSync(false);

      if(map.get(disk) != null)
      {
        new Thread() {
          public void run() {
            MountStorage.unmountAsUsbStorage();
            }
          }.start();
      }
      
      if(map.get(mediaSync) != null)
        context.stopService(new Intent(ACTION_MEDIASYNC));

      context.sendBroadcast(new Intent(startInternetPassThrough));

      editor.putString(prevType, internetPassThrough);
      editor.commit();
      UsbConnectedReceiver.setUsbToPCNotification(context, this.getType(internetPassThrough), true, false);
    }
  }
	  
	/**
	 * Does not set the modem property directly; a background thread sets service.modem.enable to 1
	 * only once isNSStopped is true, waiting up to 20 s. Without network sharing the flag is true
	 * at once, so the property is set on the first check.
	 */
	private void enableWirelessModem() 
	{
	  Log.d(TAG, "-enableWirelessModem()");
    
    if(!isUsbConnected(0))
    {
      Log.d(TAG,"USB cable is disconnected, do nothing");
    }
    else
    {
      String tempType = prefs.getString(prevType, chargeOnly);
      if(tempType.equals(htcSync))
        stopHtcSync(false);

      if(map.get(disk) != null)
      {
        new Thread() {
          public void run() {
            MountStorage.unmountAsUsbStorage();
            }
          }.start();
      }
      sendBroadcast(new Intent(INTENT_WIRELESSMODEM));
      
      if(map.get(mediaSync) != null)
        stopService(new Intent(ACTION_MEDIASYNC));
      
      if(map.get(networkSharing) != null)
        UsbConnectedReceiver.isNSStopped = false;
      else
        UsbConnectedReceiver.isNSStopped = true;

      editor.putString(prevType, wirelessModem);
      editor.commit();
      UsbConnectedReceiver.setUsbToPCNotification(context, this.getType(wirelessModem), true, false);
    
      Thread th= new Thread (new Runnable () {
        public void run() {
          ConditionVariable pause = new ConditionVariable();
          int count = 0;
          
          while(!UsbConnectedReceiver.isNSStopped && count < 20)
          {
            Log.d(TAG,"Network Sharing is not stopped, block 1 secs.");
            pause.block(1000);
            count++;
          }
          
          if(UsbConnectedReceiver.isNSStopped)
          {
            SystemProperties.set("service.modem.enable", "1");
          }
          }
         });
         th.start();
    }
	}
	
	/**
	 * Sleeps delayMs first; only the exact text "1" counts as connected, so a read failure, which
	 * yields "", reads as disconnected. An interrupt is logged and the read still happens.
	 */
	public boolean isUsbConnected(int delayMs)
	{
	  try {
	    Thread.sleep(delayMs);  
	  }catch (InterruptedException e) {
	    e.printStackTrace();
	    }
	  
    if(readFile(usbCableConnect).equals("1"))
	    return true;
	  else
      return false;
	}
	
	/**
	 * The id is ignored, so every id gets the same disconnected-cable dialog. onKey returns false,
	 * so Home, Back and Search still get their default handling after finish is called.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog =
			new HtcAlertDialog.Builder(this)
					.setMessage(R.string.msg_when_usb_disconnected)
					.setTitle(R.string.usb_app_label)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();}})
					.setOnKeyListener(new DialogInterface.OnKeyListener()
				        {
				          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				          switch(keyCode) 
                  { 
                  case KeyEvent.KEYCODE_HOME: 
                  case KeyEvent.KEYCODE_BACK: 
                  case KeyEvent.KEYCODE_SEARCH:
                  finish();
                  break; 
                  } 
				            return false;
				          }
				        })
					.create();
		return dialog;
	}
	
  /**
   * Uses the external storage state; true for mounted, mounted read-only or shared (exported over
   * USB), false for any other state.
   */
  private boolean isInternalStorageExisted() {
    String state = Environment.getExternalStorageState();
    if (state.equals(Environment.MEDIA_MOUNTED) 
          || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) 
          || state.equals(Environment.MEDIA_SHARED))
        return true;
     return false;
  }
	
	 /**
	  * Turns an internal key into its localized label. Any unknown key falls to the charge-only
	  * label, so getType("Disk drive") gives usb_disk_drive but getType("x") gives
	  * usb_charge_only.
	  */
	 public String getType(String func)
  {
    String type = "";

    if(func.equals(htcSync))
      type = this.getResources().getString(R.string.usb_htc_sync);
    else if(func.equals(disk))
      type = this.getResources().getString(R.string.usb_disk_drive);
    else if(func.equals(networkSharing))
      type = this.getResources().getString(R.string.usb_internet_sharing);
    else if(func.equals(mediaSync))
      type = this.getResources().getString(R.string.usb_media_sync);
    else if(func.equals(wirelessModem))
      type = this.getResources().getString(R.string.usb_wireless_modem);
    else if(func.equals(internetPassThrough))
      type = this.getResources().getString(R.string.usb_internet_pass_through);
    else
      type = this.getResources().getString(R.string.usb_charge_only);

    return type;
  }
	 
  // Reads the first line of a node of the USB controller in sysfs, "" on failure
  private String readFile(String fn)
  {
    FileReader fr = null;
    BufferedReader br = null;

    // An empty node, where readLine returns null, also yields "". Both readers are closed in
    // finally and close errors are ignored.
    try {
        fr = new FileReader("/sys/devices/platform/msm_hsusb/"+fn);
        if(fr != null)
        br = new BufferedReader(fr);

        if(br != null)
        {
            String line = br.readLine();
            if(line != null)
            {
                Log.d(TAG, fn+" = "+line);
                return line;
            }
        }
        Log.e(TAG, "read property /sys/devices/platform/msm_hsusb/"+fn +" failed");
        return "";
    }
    catch(IOException e) {
        Log.e(TAG, e.getMessage());
        Log.e(TAG, "read property /sys/devices/platform/msm_hsusb/"+fn +" failed");
        return "";
    }
    finally {
    if(br != null)
    try { br.close(); } catch(IOException e) {}
    if(fr != null)
    try { fr.close(); } catch(IOException e) {}
    }
  }
  
  /**
   * Reads only the first row of the checkin message provider. It returns null when there are no
   * rows, the link is empty, or anything throws; a missing link, version or feature column makes
   * getString fail into the catch. size is optional and stays null when its column is absent.
   */
  public static UpdateInfo getUpdateInfo(Context context)
  {
    ContentResolver cr = context.getContentResolver();
    Cursor cursor = cr.query(htcCheckin.Message.CONTENT_URI, null, null, null, null);
    try
    {
      if ((cursor != null) && (cursor.moveToNext()))
      {
        int linkIndex = cursor.getColumnIndex("link");
        int versionIndex = cursor.getColumnIndex("version");
        int featureIndex = cursor.getColumnIndex("feature");
        int sizeIndex = cursor.getColumnIndex("size");
        String link = cursor.getString(linkIndex);
        String version = cursor.getString(versionIndex);
        String feature = cursor.getString(featureIndex);
        String size = null;
        if(sizeIndex >= 0) size = cursor.getString(sizeIndex);
        
        Log.d(TAG, "getUpdateInfo() link=" + link + 
        "\nversion=" + version + 
        "\nfeature=" + feature +
        "\nsize=" + size
        );
        
        UpdateInfo updateinfo = null;
        if(link != null && link.length() > 0) {
          updateinfo = new UpdateInfo(link, version, feature, size);
        }
        
        return updateinfo;
      }
      Log.d(TAG, "getUpdateInfo() no update" );
    }
    catch(Exception e)
    {
      Log.e(TAG, "getUpdateInfo() Exception to get messages from local database. " + e);
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }
    
    return null;
  }
  
  /**
   * Queries downloads whose entity equals the update link; each row overwrites updateStatus, so
   * the last row decides. Not completed means downloading; completed but not successful, or
   * successful with a missing file, means failed. On an exception the value set so far is
   * returned. updateInfo must not be null.
   */
  public static int checkDownloadStatus(Context context, UpdateInfo updateInfo)
  {
    int updateStatus = DOWNLOAD_STATUS_NONE;
    
    ContentResolver cr = context.getContentResolver();
    String updateUrl = updateInfo.link;
    Cursor cursor = null;
    try
    {
      cursor = cr.query(Downloads.Impl.CONTENT_URI, QUERY_PROJECTION, "entity=?",
          new String[]{updateUrl}, null);
      while ((cursor != null) && (cursor.moveToNext()))
      {
        int status = cursor.getInt(1);
        String filename = cursor.getString(2);
        cursor.getLong(3);
        if(!Downloads.Impl.isStatusCompleted(status)) {
          //downloading
          updateStatus = DOWNLOAD_STATUS_DOWNLOADING;
        } else if(!Downloads.Impl.isStatusSuccess(status)) {
          //failed
          updateStatus = DOWNLOAD_STATUS_FAILED;
        } else if(filename == null || !new File(filename).exists()) {
          //failed
          updateStatus = DOWNLOAD_STATUS_FAILED;
        } else {
          //successed
          updateStatus = DOWNLOAD_STATUS_SUCCESSED;
        }
      }
    }
    catch(Exception e)
    {
      Log.e(TAG, "Error when query download provider. error: " + e);
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }
    
    return updateStatus;
  }
  
  /**
   * True only when a non-empty update link exists and its download row reports in progress. It is
   * called on start, on clicks, on Done and on each redraw of the disk row, so each call queries
   * two providers.
   */
  public static boolean isFotaDownloading(Context context)
  {
    boolean isDownloading = false;
    UpdateInfo updateInfo = getUpdateInfo(context);
    int updateStatus = DOWNLOAD_STATUS_NONE;
    if(updateInfo != null)
    {
      updateStatus = checkDownloadStatus(context, updateInfo);
    }
    if(updateStatus == DOWNLOAD_STATUS_DOWNLOADING)
    {
      isDownloading = true;
    }
    return isDownloading;
  }
  
  /**
   * Reads the flag stored under the key name UsbConnectedReceiver.isHotspotEnabled in the given
   * preferences, false when never written.
   */
  public static boolean isHotspotEnabled(SharedPreferences preference)
  {
    
    return preference.getBoolean(UsbConnectedReceiver.isHotspotEnabled, false);
  }
  
  /**
   * Inner adapter that reads button_id, map, prefs and the colour lists from the activity, so a
   * redraw after any of them changes reflects the new values.
   */
  public class UsbListAdapter extends ArrayAdapter<String>
  {
    String[]  listItem;
    /**
     * Captures the activity's context field when the adapter is built, which onStart does after
     * assigning it.
     */
    Context mContext = context;

       
    public UsbListAdapter(Context context, int textViewResourceId, String[] objects)
    {
        super(context, textViewResourceId, objects);
        listItem = objects;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup viewgroup)
    {
      // Inflates only when no recycled view is given; the row layout is chosen by orientation
      // here, not by the resource id passed to the constructor.
      if(view == null)
      {
        LayoutInflater mInflater =  (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
          view = mInflater.inflate(R.layout.usb_list_single_item_landscape, viewgroup, false);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
          view = mInflater.inflate(R.layout.usb_list_single_item_portrait, viewgroup, false);
      }
      
      TextView text1 , text2 ;
      ToggleButton tb ;
      text1 = (TextView)view.findViewById(R.id.listitem);
      text2 = (TextView)view.findViewById(R.id.notes);
      tb = (ToggleButton)view.findViewById(R.id.toggle); 

      // The toggle follows button_id, but the greyed branches below force it off again even when
      // button_id points at their row.
      if(button_id == position)
        tb.setChecked(true);
      else
        tb.setChecked(false);

      String item = listItem[position];
      text1.setText(item);
      
      // The row's label decides its summary text and colours; disk drive and network sharing turn
      // opaque grey (0xFFAAAAAA) while blocked by a download or the hotspot flag.
      if(item.equals(map.get(htcSync)))
      {
      text1.setTextColor(viewColor);
      text2.setTextColor(noteColor);
      text2.setText(R.string.usb_htc_sync_summary);
    }
    else if (item.equals(map.get(disk)))
      {
        if(isFotaDownloading(context))
        {
          text1.setTextColor(0xFFAAAAAA);
          text2.setTextColor(0xFFAAAAAA);
          tb.setChecked(false);
        }
        else
        {
          text1.setTextColor(viewColor);
          text2.setTextColor(noteColor);
        }
        text2.setText(R.string.usb_disk_drive_summary);

      }
    else if (item.equals(map.get(networkSharing)))
      {
        if(isHotspotEnabled(prefs))
        {
          text1.setTextColor(0xFFAAAAAA);
          text2.setTextColor(0xFFAAAAAA);
          tb.setChecked(false);
        }
        else
        {
          text1.setTextColor(viewColor);
          text2.setTextColor(noteColor);
        }
        text2.setText(R.string.usb_internet_sharing_summary);
      }
    else if (item.equals(map.get(mediaSync)))
    {
      text1.setTextColor(viewColor);
      text2.setTextColor(noteColor);
    text2.setText(R.string.usb_media_sync_summary);
    }
    else if (item.equals(map.get(chargeOnly)))
    {
      text1.setTextColor(viewColor);
      text2.setTextColor(noteColor);
    text2.setText(R.string.usb_charge_only_summary);
    }
    else if (item.equals(map.get(wirelessModem)))
    {
      text1.setTextColor(viewColor);
      text2.setTextColor(noteColor);
    text2.setText(R.string.usb_wireless_modem_summary);
    }
    else if (item.equals(map.get(internetPassThrough)))
    {
      text1.setTextColor(viewColor);
      text2.setTextColor(noteColor);
      text2.setText(R.string.usb_internet_pass_through_summary);
    }
    return view;
    
    }
  }
  
  /**
   * Closes the screen when UsbConnectionSettings broadcasts or a battery change reports plugged as
   * 0; a missing extra gives -1 and is ignored.
   */
  private BroadcastReceiver ConnectionTypeReceiver = new BroadcastReceiver() {
    @Override
      

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();  
        
        if (action.equals(UsbConnectionSettings.INTENT_USBCONNECTIONSETTINGS)) {
            Log.d(TAG, "received intent: UsbConnectionSettings");
            finish();
        }
        else if(action.equals(UsbConnectedReceiver.INTENT_BATTERY_CHANGE)) {
          int state = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
          if(state == 0) {
            Log.d(TAG, "usb disconnected");
            finish();
          }
        }
        
     }
  };
  
  /**
   * Reads the pcc_is_on flag from the private "pcsync" preferences, false when never set;
   * setPCCOff writes it false and commits.
   */
  private boolean isPCCOn()
  {
    SharedPreferences app_prefs = context.getSharedPreferences("pcsync", Context.MODE_PRIVATE);
    return app_prefs.getBoolean("pcc_is_on", false);
  }
  
  private void setPCCOff()
  {
    SharedPreferences app_prefs = context.getSharedPreferences("pcsync", Context.MODE_PRIVATE);
    SharedPreferences.Editor PrefsEditor = app_prefs.edit();
    PrefsEditor.putBoolean("pcc_is_on", false);
    PrefsEditor.commit();
  }
  
  /**
   * Unregisters the receiver registered in onStart; after this, disconnect broadcasts no longer
   * reach the screen.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterReceiver(ConnectionTypeReceiver);
  }
}
