/*
 * Shows PC sync status with a Sync now / Cancel button, and runs a local TCP server for a desktop
 * peer that speaks a line-based text protocol. onStart builds the UI and shows the later of the
 * calendar and contact last-sync times. It then starts a thread running ListenPort, which gives
 * each accepted loopback client a reader thread running ReadInputBuffer, and each received line
 * goes to UpdateUI. Background threads change widgets only through mHandler posts. The static stop
 * and finish flags end the read loop and the accept loop. Clicks write serial-prefixed START or
 * STOP to the client and record which one in flag, so UpdateUI can tell what the next OK or ERROR
 * answers.
 */
package com.htc.android.psclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.SystemProperties;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.android.psclient.preferences.CalendarPrefs;
import com.htc.android.psclient.preferences.ContactPrefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;

public class PCSyncSettings extends PreferenceActivity {
    private static final String LOG_TAG = "PCSyncSettings";
    private static final boolean DBG = true;

    // Menu item id
    private static final int MENU_SYNC_NOW_ID			= 1;
    private static final int MENU_SYNC_CANCEL_ID		= 2;
    private static final int SETTINGS_OPTIONS	= 1;

    /**
     * Port that ListenPort binds, with a backlog of 3.
     */
    private static final int SERVICE_PORT_NUMBER = 7990;
    
    private SharedPreferences mSharedPref;
    /**
     * Compared against lastAnchor(): a combined last-sync time of 0 is shown as no sync records.
     */
    private int PrefNotExist = 0;
    private String sync_date;
    private Calendar c;
    private int year,month,day;
	private int hour,minutes;
    
    private TextView sync_status;
    private TextView sync_status_text;
    private TextView sync_history;
    private TextView sync_history_text;
    private TextView sync_history_text_label;
    private ImageView sync_icon;
    private Socket unconfirmedSocket;
	private ServerSocket mServer;
	private Socket mClient;
	private BufferedReader Reader;
	private String query;
	private String responseMsg;
	
	/**
	 * Last request sent from the button: 0 none yet, 1 START, 2 STOP. It keeps its value until the
	 * next click, and UpdateUI reads it to interpret OK and ERROR.
	 */
	private int flag = 0;
	private boolean isSyncing = false;
	private Button syncButton;
	private Thread mReader;
	private String serialNo;
	private Context context;
	/**
	 * Static, so shared by every instance. True ends the ReadInputBuffer loop. Disconnected,
	 * onStop and ListenPort (when replacing a reader) set it, and it is cleared just before each
	 * new reader thread starts.
	 */
	static boolean stop = false;
	/**
	 * True ends ListenPort's accept loop, but only once the current accept() returns. Only onStop
	 * sets it.
	 */
	static boolean finish = false;
	/**
	 * Never opened in this class, so Pause.block(100) always waits out its timeout and acts as a
	 * 100 ms sleep between reads.
	 */
	private ConditionVariable Pause = new ConditionVariable(); 
	
	private Handler mHandler = new Handler();
	
	@Override
	protected void onStart() {
		super.onStart();
		if(DBG) Log.d(LOG_TAG, "-onStart()");
		
		context = getBaseContext();
		setContentView(R.layout.pcsync_settings_list_content);
		syncButton = (Button) findViewById(R.id.syncButton);
		syncButton.setOnClickListener(syncButtonListener);
		// Tag true means the next click sends START and false means STOP. setSyncNowStatus and
		// setCancelStatus flip it. The button stays disabled until a client connects.
		syncButton.setTag(new Boolean(true));
		syncButton.setEnabled(false);
		syncButton.setFocusable(false);
		syncButton.setTextColor(0x77777777);
		initUI();
		
		// Prefixes the START and STOP messages. When it is empty, the click handler uses a fixed
		// fallback id.
		serialNo = SystemProperties.get("ro.serialno");
		finish = false;
		stop = false;
		
		mSharedPref = getSharedPreferences("pimSyncPref", MODE_WORLD_READABLE);
				
        long lastsync = lastAnchor();
        if(lastsync == PrefNotExist)
        {
        	sync_history_text.setText(R.string.no_sync_records);
        	sync_date = "";
        }
        else
        {
			sync_date = FormatSyncTime(lastsync);
        	sync_history_text.setText(sync_date);
        }
        
		Log.v("Date Time",sync_date);
 
		// Sockets left over from an earlier onStart are closed before a new listener thread binds
		// the port again.
		if (mServer!=null) {
			try {
				mServer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mServer=null;
		}
		if (mClient!=null) {
			try {
				mClient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mClient=null;
		}
		
		// accept() blocks, so listening runs on its own thread rather than the UI thread.
		new Thread(){
			public void run(){
				ListenPort(SERVICE_PORT_NUMBER);
			}
		}.start();
	}
	

	 /**
	  * Returns the larger of the two stored times. For example, calendar 1000 and contacts 0 gives
	  * 1000, and both 0 gives 0, which callers show as no sync records.
	  */
	 long lastAnchor() {
		 long calendar_lastsync = CalendarPrefs.getLastSyncTime(context);
		 long contacts_lastsync = ContactPrefs.getLastSyncTime(context);
		 return calendar_lastsync > contacts_lastsync? calendar_lastsync : contacts_lastsync;
	}
	

	/**
	 * Builds "yyyy/MM/dd hh:mm AM|PM" in the default time zone, zero-padding each field below 10.
	 * For example, Calendar.MONTH 1 becomes "02", and minute 5 becomes "05". As a side effect it
	 * also overwrites the c, year, month, day, hour and minutes fields.
	 */
	private String FormatSyncTime(long lastsync)
	{
    	c = Calendar.getInstance();
        c.setTimeInMillis(lastsync);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR);
        minutes = c.get(Calendar.MINUTE);
        
        // Calendar.HOUR is 0 for both midnight and noon, so 0 is printed as 12, and AM_PM adds the
        // right suffix.
        if(hour == 0)
        {
        	hour = 12;
        }
        
        StringBuilder str = new StringBuilder("");
        str.append(year).append("/");
        // Only the append(0) is conditional; despite the indentation, the month itself is always
        // appended.
        if(month < 10)
        str.append(0);
        	str.append(month).append("/");
        if(day < 10)
        str.append(0);
        	str.append(day).append(" ");
        if(hour < 10)
        	str.append(0);
        	str.append(hour).append(":");
        if(minutes < 10)
        	str.append(0);
        	str.append(minutes);
        if(c.get(Calendar.AM_PM) == Calendar.AM)
        {
    		str.append(" AM");
        }
        else
        {
    		str.append(" PM");
        }
        
		return str.toString();
	}

	

    /**
     * Must run after setContentView because it looks views up in that layout. It leaves the screen
     * in the disconnected state with the sync icon hidden.
     */
    private void initUI() {
    	sync_status = (TextView) this.findViewById(R.id.sync_status);
        sync_status_text = (TextView) this.findViewById(R.id.sync_status_text);
        sync_history = (TextView) this.findViewById(R.id.sync_history);
        sync_history_text = (TextView) this.findViewById(R.id.sync_history_text);
        sync_history_text_label = (TextView) this.findViewById(R.id.sync_history_text_label);
        sync_icon = (ImageView) this.findViewById(R.id.sync_icon);
        sync_icon.setImageResource(R.drawable.ic_list_sync_anim);
        
    	sync_status.setText(R.string.sync_status);
    	sync_history.setText(R.string.sync_history);
    	
    	sync_status.setTextSize(20);
    	sync_history.setTextSize(20);
    	sync_status_text.setTextSize(20);
		sync_history_text.setTextSize(13);
		sync_history_text_label.setTextSize(13);
        
        sync_status_text.setText(R.string.status_disconnected);
        sync_icon.setVisibility(View.INVISIBLE);
        sync_history_text.setText("");
        sync_history_text_label.setText(R.string.last_sync);
	}
	
	/**
	 * The tag picks START (true) or STOP (false). When no client is connected, nothing is written
	 * and the message is only logged. Either way the button is disabled until a reply handled by
	 * UpdateUI, or a new connection, enables it again.
	 */
	private View.OnClickListener syncButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			Object tag = v.getTag();
			try {
				if(tag != null) {
					boolean bSync = ((Boolean)v.getTag()).booleanValue();
					if(bSync==true) {
						// Remembered so that UpdateUI reads the next OK as START accepted and
						// ERROR as a failed start.
						flag = 1;
						if(serialNo!=null && serialNo.length() > 0) {
							responseMsg = serialNo + ";START";
						} else {
							responseMsg = "emulator-5554;START";
						}
		    	    	try {
		    	    		byte[] dataSend = responseMsg.getBytes();
		    	    		if(mClient!=null) {
		    	    			mClient.getOutputStream().write(dataSend);
		    	    		}
		    	    		Log.d(LOG_TAG, "Output To client : " + responseMsg);
		    			} catch (Exception e) {
		    				Log.d(LOG_TAG, "error sending message to user " + e);
		    			}
		    	    	syncButton.setEnabled(false);
		    			syncButton.setFocusable(false);
		    			syncButton.setTextColor(0x77777777);
					} else {
						// Remembered so that UpdateUI reads the next OK as the cancel being
						// accepted.
						flag = 2;
						if(serialNo!=null && serialNo.length() > 0) {
							responseMsg = serialNo + ";STOP";
						} else {
							responseMsg = "emulator-5554;STOP";
						}
		    	    	try {
		    	    		byte[] dataSend = responseMsg.getBytes();
		    	    		if(mClient!=null) {
		    	    			mClient.getOutputStream().write(dataSend);
		    	    		}
		    	    		Log.d(LOG_TAG, "Output To client : " + responseMsg);
		    			} catch (Exception e) {
		    				Log.d(LOG_TAG, "error sending message to user " + e);
		    			}
		    	    	syncButton.setEnabled(false);
		    			syncButton.setFocusable(false);
		    			syncButton.setTextColor(0x77777777);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Accepts clients until finish is set. Any exception, including the one accept() throws when
	 * onStop closes mServer, ends the method through the outer catch.
	 */
	private void ListenPort(int portNumber) {
		try {
			mServer = new ServerSocket(portNumber, 3);
	    	// blocks until a connection occurs:
	        while (!finish) {
	        	Log.d(LOG_TAG, "port listener started");
	        	unconfirmedSocket = mServer.accept();
	        	Log.d(LOG_TAG, "client accepted");
	        	// only connections from localhost are accepted
	        	if(unconfirmedSocket.getInetAddress().equals(InetAddress.getByName("127.0.0.1"))){
	        		// an earlier client is closed, and its reader has ended, before this one is served
	        		Socket earlier = mClient;
	        		// Closing the old socket makes its reader's blocked readLine throw, so that
	        		// reader calls Disconnected and ends. The join then waits for it before
	        		// mClient is replaced.
	        		if(earlier != null) earlier.close();
	        		if(mReader != null) mReader.join();
	        		mClient = unconfirmedSocket;
	        	}else {
	        		Log.e(LOG_TAG, "IP address = "+unconfirmedSocket.getInetAddress().toString());
	        		try {
			        	if(unconfirmedSocket != null && !unconfirmedSocket.isInputShutdown()) {
			        		unconfirmedSocket.shutdownInput();
			        	}
			        	if(unconfirmedSocket != null && !unconfirmedSocket.isOutputShutdown()) {
			        		unconfirmedSocket.shutdownOutput();
			        	}
			        	if(unconfirmedSocket != null) {
				        	unconfirmedSocket.close();
				        	unconfirmedSocket = null;
			        	} 
	        		}catch(IOException e) {
						e.printStackTrace();
	        		}
	        		continue;	//Skip this connect request
	        	}
	        	
	    		// Sets stop on a reader that has already been joined; the flag is cleared again
	    		// before the new reader starts.
	    		if(mReader != null)
	    		{
	    			stop = true;
	    			mReader = null;
	    		}

	    		
	    		// Runs on the listener thread, so widget changes are posted to the UI thread.
	    		mHandler.post( new Runnable() {
	    			public void run() {
	    				sync_status_text.setText(R.string.status_connected);
	    		        sync_icon.setVisibility(View.INVISIBLE);
	    				// Enable sync button
	    		        syncButton.setEnabled(true);
	    				syncButton.setFocusable(true);
	    				syncButton.setTextColor(0xFFFFFFFF);
	    			}
	    		});
	    		
	    		// Reader is a shared field: ReadInputBuffer reads from it, and Disconnected or the
	    		// end of the read loop closes it and sets it to null.
	    		Reader = new BufferedReader(new InputStreamReader(mClient.getInputStream()));
	    		mReader = new Thread(){
	    			public void run(){
						try {
							ReadInputBuffer();
						} catch(Exception e) {
							Log.d(LOG_TAG, "Interrupt Exception = " + e);
						}
	    			}
	    		};
	    		// Must be cleared before start(), otherwise the new reader's loop would exit at
	    		// once.
	    		PCSyncSettings.stop = false;
	    		mReader.start();
	        }
		} catch(Exception e) {
			Log.d(LOG_TAG, "ErrorMsg:"+e);
		}
	}
	
	/**
	 * Reads one line at a time into the query field and hands it to UpdateUI, pausing 100 ms
	 * between reads. It ends when stop is set, at end of stream, when mClient is null, or after an
	 * IOException, because Disconnected sets stop.
	 */
	private void ReadInputBuffer() {
		while (!stop) {
			if(Reader == null) {
				Disconnected();
				Log.d(LOG_TAG, "Reader = null");
				break;
			}
			try {
					query = Reader.readLine();
					Log.d(LOG_TAG, "Received Msg: " + query);
					// readLine returns null once the peer closes or input is shut down, for
					// example by onStop.
					if (query == null || mClient == null) {
						Disconnected();
						Log.d(LOG_TAG, "query = null");
						break;
					} else {
						UpdateUI();
					}
			} catch(IOException e) {
	 			e.printStackTrace();
	 			Disconnected();
			}
			// Block 100ms to save CPU usage
			Pause.block(100);
		} // end while
		
		// Closes the reader when the loop ended on stop without Disconnected having already closed
		// it.
		try {
			if(Reader != null) {
				Reader.close();
				Reader = null;
			}
		}catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the reader thread. It sets stop, shuts down and closes the client, closes Reader,
	 * and posts the disconnected state with a disabled button.
	 */
	private void Disconnected() {
		
		PCSyncSettings.stop = true;
    	try {
    		if(mClient != null && !mClient.isInputShutdown()) {
    			mClient.shutdownInput();
    		}
    		if(mClient != null && !mClient.isOutputShutdown()) {
    			mClient.shutdownOutput();
    		}
    		if(mClient != null)
    		{
    			mClient.close();
	    		mClient = null;
    		}
    	}catch(IOException e) {
    		e.printStackTrace();
    	}
    	try {
			if(Reader != null) {
				Reader.close();
				Reader = null;
			}
		}catch(IOException e) {
			e.printStackTrace();
		}
		
		
		mHandler.post(new Runnable() {
			public void run() {
				sync_status_text.setText(R.string.status_disconnected);
			    sync_icon.setVisibility(View.INVISIBLE);
			    // disable sync button
			    syncButton.setEnabled(false);
			    syncButton.setFocusable(false);
		    	syncButton.setTextColor(0x77777777);
			}
		});
	}
	
	/**
	 * The tag true means the next click sends START.
	 */
	void setSyncNowStatus() {
		syncButton.setText(R.string.sync_now_label);
		syncButton.setTag(Boolean.valueOf(true));
	}
	
	/**
	 * The tag false means the next click sends STOP.
	 */
	void setCancelStatus() {
		syncButton.setText(R.string.sync_cancel_label);
    	syncButton.setTag(Boolean.valueOf(false));
	}
		
	/**
	 * Compares the received line exactly; lines it does not recognize are ignored. READY_TO_SYNC
	 * is answered with OK and refreshes the last-sync display. SYNC_STARTED shows the
	 * synchronizing state and the Cancel label. What OK or ERROR means depends on flag.
	 */
	private void UpdateUI() {
		if(query.equals("READY_TO_SYNC")) {
			
			String repmsg = "OK";
			try {
				// Written directly from the reader thread; only the widget updates are posted.
				mClient.getOutputStream().write(repmsg.getBytes());
			} catch(IOException e) {
				e.printStackTrace();
			}
			mHandler.post(new Runnable() {
				public void run() {
					Log.d(LOG_TAG,"READY_TO_SYNC");
					syncButton.setEnabled(true);
		    		syncButton.setFocusable(true);
		    		syncButton.setTextColor(0xFFFFFFFF);
					setSyncNowStatus();
					sync_history_text_label.setText(R.string.last_sync);
					sync_status_text.setText(R.string.status_connected);
			    	sync_icon.setVisibility(View.INVISIBLE);
	        		// Reread here so that a sync which finished since onStart shows its new time.
	        		long lastsync = lastAnchor();
			        if(lastsync == PrefNotExist)
			        {
			        	sync_history_text.setText(R.string.no_sync_records);
			        	sync_date = "";
			        }
			        else
			        {
			        	sync_date = FormatSyncTime(lastsync);
			        	sync_history_text.setText(sync_date);
			        }
				}
			});
		}
		
		if(query.equals("SYNC_STARTED"))  {
			mHandler.post(new Runnable() {
				public void run() {
					Log.d(LOG_TAG,"WAIT TO SYNC");
					syncButton.setEnabled(true);
		    		syncButton.setFocusable(true);
					syncButton.setTextColor(0xFFFFFFFF);
					sync_status_text.setText(R.string.status_synchronizing);
					sync_icon.setVisibility(View.VISIBLE);
					setCancelStatus();
				}
			});
		}
		
		if(query.equals("OK") && flag == 1) {
			mHandler.post(new Runnable() {
				public void run() {
					syncButton.setEnabled(true);
		    		syncButton.setFocusable(true);
		    		syncButton.setTextColor(0xFFFFFFFF);
					setCancelStatus();
					sync_status_text.setText(R.string.status_synchronizing);
					sync_icon.setVisibility(View.VISIBLE);
				}
			});
		} else if(query.equals("ERROR") && flag == 1){
			mHandler.post(new Runnable() {
				public void run() {
					syncButton.setEnabled(true);
					syncButton.setFocusable(true);
					syncButton.setTextColor(0xFFFFFFFF);
					setSyncNowStatus();
					sync_history_text_label.setText(R.string.status_sync_failed);
				}
			});
		}
		
		// An OK after STOP means the cancel was accepted: the button goes back to Sync now and the
		// status shows canceling.
		if(query.equals("OK") && flag == 2) {
			mHandler.post(new Runnable() {
				public void run() {
					syncButton.setEnabled(true);
		    		syncButton.setFocusable(true);
		    		syncButton.setTextColor(0xFFFFFFFF);
					setSyncNowStatus();
					sync_status_text.setText(R.string.status_canceling);
					sync_history_text_label.setText(R.string.status_sync_failed);
					sync_icon.setVisibility(View.INVISIBLE);
				}
			});
		}// end if
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(DBG) Log.d(LOG_TAG, "onPause()");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(DBG) Log.d(LOG_TAG, "onStop()");
		// Both flags are set before the sockets are torn down. Shutting down the client's input
		// makes the reader's readLine return null. Closing mServer makes a blocked accept() throw,
		// which ends ListenPort.
		PCSyncSettings.stop = true;
		PCSyncSettings.finish = true;
    	try {
    		if(mClient != null && !mClient.isInputShutdown()) {
    			mClient.shutdownInput();
    		}
    		if(mClient != null && !mClient.isOutputShutdown()) {
    			mClient.shutdownOutput();
    		}
    	}catch(IOException e) {
    		e.printStackTrace();
    	}
		try {
			if(mServer!=null) {
				mServer.close();
				mServer = null;
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(DBG) Log.d(LOG_TAG, "onDestroy");
	}

}
