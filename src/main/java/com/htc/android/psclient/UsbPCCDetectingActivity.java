/*
 * Shows a connecting progress dialog while a USB PC connection is detected, and holds a full wake
 * lock while in the foreground. onResume registers for the PCC_ON, PCC_OFF and STOP_DETECT
 * broadcasts and starts UsbStartAdbService. The receiver turns each broadcast into a handler
 * message, so dialog and finish calls run on the handler's thread. PCC_ON or STOP_DETECT closes
 * the activity, and PCC_OFF replaces the progress dialog with an error dialog. onPause releases
 * the lock, clears the shared PCCDetectingStatus flags, broadcasts STOP_DETECT and finishes.
 */
package com.htc.android.psclient;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import com.htc.widget.HtcAlertDialog;

	public class UsbPCCDetectingActivity extends Activity {
		private static final String TAG = "UsbPCCDetectingError";
		private static final String PREF_NAME = "pimSyncPref";
		private static final String AUTO_CONNECT_PREF_KEY = "pcsync_auto_connect";
		
		private static final String KEY_DIALOG_ID = "dialog_id";
		
		private static final int DIALOG_PROGRESS = 0;
		private static final int DIALOG_ERROR = 1;
		
		private static final int WHAT_PCC_ON = 0;
		private static final int WHAT_PCC_OFF = 1;
		private static final int WHAT_CLOSE_DIALOG = 2;
		private static final int WHAT_CLOSE_ACTIVITY = 3;

		private ConnectStatusReceiver mConnectStatusReceiver;
		
		/**
		 * This no-argument Handler binds to the looper of the thread that constructs the activity.
		 * Dialog ids travel in the message bundle under KEY_DIALOG_ID; the initial -1 is
		 * overwritten in each case that reads the id.
		 */
		private Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				int dialog_id = -1;
				switch (msg.what) {
				case WHAT_PCC_ON:
				case WHAT_CLOSE_ACTIVITY:
					finish();
					break;
				case WHAT_PCC_OFF:
					dialog_id = msg.getData().getInt(KEY_DIALOG_ID);
					showDialog(dialog_id);
					break;
				case WHAT_CLOSE_DIALOG:
					dialog_id = msg.getData().getInt(KEY_DIALOG_ID);					
					dismissDialog(dialog_id);
					break;
				default:
					break;
				}
			}
		};
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.d(TAG, ">onCreate()");
			// Both flags are static fields shared with other classes; detecting becomes true here
			// and is reset in onPause.
			PCCDetectingStatus.ignoreDisconnect = false;
			PCCDetectingStatus.isDetecting = true;
			showDialog(DIALOG_PROGRESS);
		}

		@Override
		protected void onResume() {
			super.onResume();
			setBacklightAlwaysOn();
			// The receiver is created and registered on every resume and unregistered in onPause,
			// which keeps each registration paired with one unregistration.
			mConnectStatusReceiver = new ConnectStatusReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.htc.android.psclient.PCC_ON");
			filter.addAction("com.htc.android.psclient.PCC_OFF");
			filter.addAction("com.htc.android.psclient.STOP_DETECT");
			registerReceiver(mConnectStatusReceiver, filter);
			
			Intent intent = new Intent();
			intent.setClassName(this, "com.htc.android.psclient.UsbStartAdbService");
			startService(intent);
		}

		@Override
		protected Dialog onCreateDialog(int id) {
			Dialog dialog = null;
			switch (id) {
			case DIALOG_PROGRESS:
				dialog = getProgressDialog();
				break;
			case DIALOG_ERROR:
				dialog = getErrorDialog();
				break;
			}
			return dialog;
		}
		
		private Dialog getProgressDialog(){
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle(getText(R.string.title_connecting).toString());
			dialog.setMessage(getText(R.string.message_connecting).toString());
			dialog.setIndeterminate(true);
			// The dialog is cancelable, but the key listener returns true for every key, so Back
			// and Home finish the activity instead of only cancelling the dialog.
			dialog.setCancelable(true);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_HOME:
				case KeyEvent.KEYCODE_BACK:
					finish();
				break;
				default:
					break;
				}
				return true;
			}
			});
			return dialog;
		}
		
		private Dialog getErrorDialog(){
			HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
			builder.setTitle(getText(R.string.title_connect_error).toString());
			builder.setMessage(getText(R.string.message_connect_error).toString());
			builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean consumed = false;
					// Unlike the progress dialog, this listener returns false for other keys, so
					// they still reach the dialog's default handling.
					if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
						finish();
						consumed = true;
					}
					return consumed;
				}
			});
			
			return builder.create();
		}
		
		@Override
		protected void onPause() {
			super.onPause();
			setBacklightAsDefault();
			PCCDetectingStatus.ignoreDisconnect = false;
			PCCDetectingStatus.isDetecting = false;
			
	       // Because this receiver is unregistered before STOP_DETECT is sent, this activity does
	       // not react to its own broadcast; any other registered receivers still get it.
	       unregisterReceiver(mConnectStatusReceiver);
	       Intent intent = new Intent();
	       intent.setAction("com.htc.android.psclient.STOP_DETECT");
	       sendBroadcast(intent);
	       finish();
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
		}
		
		private PowerManager.WakeLock mWakeLock;
		
		private void setBacklightAlwaysOn()
		{			
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// FULL_WAKE_LOCK keeps the screen and keyboard backlight on, and ACQUIRE_CAUSES_WAKEUP
			// turns the screen on at acquire. ON_AFTER_RELEASE restarts the user-activity timer on
			// release, so the screen stays on briefly afterwards.
			int wakeLockFlags = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
			mWakeLock = pm.newWakeLock(wakeLockFlags, TAG);
			
			mWakeLock.acquire();
		}
		
		private void setBacklightAsDefault()
		{			
			// The null check and reset make a repeated call do nothing, so each acquire in
			// onResume is matched by at most one release.
			if(mWakeLock != null)
			{		
				mWakeLock.release();
				mWakeLock = null;
			}	
		}
		
		private class ConnectStatusReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				
				if (action.equals("com.htc.android.psclient.PCC_ON")) {
					handler.sendEmptyMessage(WHAT_PCC_ON);
				} else if (action.equals("com.htc.android.psclient.PCC_OFF")){
					//Close progress dialog					
					Message msg1 = new Message();
					Bundle data1 = new Bundle();
					data1.putInt(KEY_DIALOG_ID, DIALOG_PROGRESS);
					msg1.what = WHAT_CLOSE_DIALOG;
					msg1.setData(data1);
					handler.sendMessage(msg1);
					//Show error dialog
					Message msg2 = new Message();
					Bundle data2 = new Bundle();
					data2.putInt(KEY_DIALOG_ID, DIALOG_ERROR);
					msg2.what = WHAT_PCC_OFF;
					msg2.setData(data2);
					handler.sendMessage(msg2);
				} else if (action.equals("com.htc.android.psclient.STOP_DETECT")) {
					handler.sendEmptyMessage(WHAT_CLOSE_ACTIVITY);
				}
			}
		};
	}
