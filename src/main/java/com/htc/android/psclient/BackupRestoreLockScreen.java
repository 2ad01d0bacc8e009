/*
 * Shows a progress dialog that the user cannot back out of while a backup or restore runs, and
 * closes itself when the close broadcast arrives. The intent's type extra selects the dialog:
 * showDialog calls onCreateDialog. While the dialog is visible it keeps the keyguard disabled and
 * swallows the back key. A receiver registered in onCreate and unregistered in onDestroy passes
 * the close broadcast to a handler, which calls finish.
 */
package com.htc.android.psclient;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

public class BackupRestoreLockScreen extends Activity {
	
	private final String TAG = "BackupRestoreLockScreen";
	
	public static final String TYPE_KEY = "type";
	public static final String ACT_CLOSE_LOCK_SCREEN = "com.htc.android.pcsync.CLOSE_CLOCK_SCREEN";
	private final String TITLE_BACKUP = "BACKUP";
	private final String TITLE_RESTORE = "RESTORE";
	private final String DESC_BACKUP = "Please wait while backup...";
	private final String DESC_RESTORE = "Please wait while restore...";
	
	public final static int BRTYPE_BACKUP = 0;
    public final static int BRTYPE_RESTORE = 1;

	private LockScreenCloseReceiver receiver;

	private class KeyEventListener implements DialogInterface.OnKeyListener {
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			Log.d(TAG, "Key Press:" + keyCode );
			return true;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// A missing extra gives -1, which matches neither case in onCreateDialog, so the dialog
		// then shows an empty title and message.
		int type = this.getIntent().getIntExtra(BackupRestoreLockScreen.TYPE_KEY, -1);
		this.showDialog(type);
		
		IntentFilter filter = new IntentFilter( ACT_CLOSE_LOCK_SCREEN );
		receiver = new LockScreenCloseReceiver();
		// Registered here and removed in onDestroy; the two calls must stay paired or the activity
		// leaks the receiver.
		registerReceiver( receiver, filter );
		
		// Show progress bar
		this.setProgressBarVisibility(true);
	}
	
	@Override
	protected void onDestroy() {
		
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	private class BRProgressDialog extends ProgressDialog {

		private KeyguardManager.KeyguardLock mKeyguardLock;
		
		public BRProgressDialog(Context context) {
			super(context);
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// The lock is obtained here because the dialog's onCreate runs before its first
			// onStart, which is where the lock is first used.
			KeyguardManager km = (KeyguardManager)BackupRestoreLockScreen.this.getSystemService(Context.KEYGUARD_SERVICE);
			mKeyguardLock = km.newKeyguardLock(TAG);
		}
		
		@Override
		public void onStart() {
			
			super.onStart();
			this.disableKeyguard(true);
		}
		
		@Override
		public void onStop() {
			
			super.onStop();
			// Re-enabling on stop means the keyguard is suppressed only while the dialog is
			// visible.
			this.disableKeyguard(false);
		}
		
		private void disableKeyguard(boolean disable) {
			
			if (disable) {
				mKeyguardLock.disableKeyguard();
			} else {
				mKeyguardLock.reenableKeyguard();
			}
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			
			Log.d(TAG, "Key Press:" + keyCode );
			// Consuming the back key keeps the user from leaving the dialog; all other keys get
			// the default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		
		String title = "";
		String desc = "";
		switch (id) {
		case BRTYPE_BACKUP:
			title = TITLE_BACKUP;
			desc = DESC_BACKUP;
			break;
		case BRTYPE_RESTORE:
			title = TITLE_RESTORE;
			desc = DESC_RESTORE;
			break;
		}
		
		ProgressDialog dlg = new BRProgressDialog(this);
		dlg.setTitle(title);
		dlg.setMessage(desc);
		dlg.setIndeterminate(true);
		dlg.setCancelable(true);
		return dlg;
	}
	
	private class LockScreenCloseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The broadcast only posts an empty message; the handler then finishes the activity on
			// the thread that created the handler.
			handler.sendEmptyMessage(0);
		}
		
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			finish();
		}
	};
}
