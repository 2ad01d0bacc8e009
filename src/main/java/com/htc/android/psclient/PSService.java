/*
 * Ties the AT-command server's lifetime to this started service: onCreate builds it and onDestroy
 * stops it. onBind returns null, so clients can start the service but cannot bind to it.
 */
package com.htc.android.psclient;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Runs the AT-command server (ObexAtCommandService, loopback port 7890) while the service is
 * started; stopping the service stops the server.
 */
public class PSService extends Service {

	private static final String TAG = "PSService";

	private ObexAtCommandService mAtCommandServer;

	@Override
	public void onCreate() {
		Log.d(TAG, "--onCreate()");
		super.onCreate();

		// The server starts listening in its own thread as soon as it is created.
		mAtCommandServer = new ObexAtCommandService(this);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "--onDestroy()");
		// Clearing the field after stopping drops the last reference this service holds to the
		// server.
		if (mAtCommandServer != null) {
			mAtCommandServer.stopATCommandServer();
			mAtCommandServer = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
