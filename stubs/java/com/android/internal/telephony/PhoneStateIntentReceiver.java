/*
 * Follows only service state; notifyServiceState must precede registerIntent, since it fills the
 * filter, and every update sends the handler the same what.
 */
package com.android.internal.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.telephony.ServiceState;

/**
 * Stand-in for the phone firmware's PhoneStateIntentReceiver, which SDK 35 lacks. It reports the
 * radio's service state from the SERVICE_STATE broadcast to the target handler. The host has no
 * radio to send that, so an airplane-mode change is answered here: power off while the mode is
 * on, out of service otherwise.
 */
public class PhoneStateIntentReceiver extends BroadcastReceiver {
	private static final String ACTION_SERVICE_STATE_CHANGED = "android.intent.action.SERVICE_STATE";

	private Context mContext;
	private Handler mTarget;
	private IntentFilter mFilter = new IntentFilter();
	private int mWhatServiceState;
	private ServiceState mServiceState = new ServiceState();

	public PhoneStateIntentReceiver(Context context, Handler target) {
		mContext = context;
		mTarget = target;
	}

	public void notifyServiceState(int eventWhat) {
		mFilter.addAction(ACTION_SERVICE_STATE_CHANGED);
		mFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		mWhatServiceState = eventWhat;
	}

	public void registerIntent() {
		mContext.registerReceiver(this, mFilter);
	}

	public void unregisterIntent() {
		mContext.unregisterReceiver(this);
	}

	public ServiceState getServiceState() {
		return mServiceState;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_SERVICE_STATE_CHANGED.equals(intent.getAction())) {
			mServiceState = ServiceState.newFromBundle(intent.getExtras());
		} else {
			mServiceState.setState(intent.getBooleanExtra("state", false)
					? ServiceState.STATE_POWER_OFF : ServiceState.STATE_OUT_OF_SERVICE);
		}
		mTarget.sendMessage(mTarget.obtainMessage(mWhatServiceState));
	}
}
