/*
 * Runs an OBEX server on an ObexHelper thread for the life of the service and exposes the service
 * to in-process clients through a local binder. The server starts in onCreate and is stopped in
 * onDestroy. A separate static method fills process-wide device ID, model and build strings from
 * system properties.
 */
package com.htc.android.psclient;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemProperties;
import android.util.Log;

public class ObexService extends Service {

	private static final String OBEX_WRAPPER_LIB = "ObexJniWrapper";
	
	private ObexHelper mObexServerThread;
	private final IBinder mBinder = new LocalBinder();
	
	private static final String TAG = "ObexService";

	public static String mModel = "";
	public static String mBuildNumber = "";
	
	public static String emulatorDevID = "000000000000000";
	
	
	public static String mDevID = "";
	
	@Override
	public void onCreate() {
		Log.d(TAG, "--onCreate()");
		super.onCreate();
		
		// Launch OBEX server.
		try {
			mObexServerThread = new ObexHelper(this);
			mObexServerThread.start();
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "UnsatisfiedLinkError, " + e);
			Log.e(TAG, "Start Obex Server Thread Fail.");	
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception, " + e);
			Log.e(TAG, "Start Obex Server Thread Fail.");	
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "--onStart()");
		super.onStart(intent, startId);
	}
	
	@Override
	public void onDestroy() {
		stopObexServer();
		super.onDestroy();
	}

    public class LocalBinder extends Binder {
        ObexService getService() {
            return ObexService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind()");
        return mBinder;
    }

	
	private void stopObexServer() {
		if (mObexServerThread != null){
			mObexServerThread.stopServer();
			// Clearing the reference makes a second call do nothing.
			mObexServerThread = null;
		}
	}
	
	public static void initPhoneInfo(){
		
		// retrieve device ID from the serial number
        String serialNo = SystemProperties.get("ro.serialno");
        // For example, a serial of ABC123 gives IMEI:ABC123; an empty or null serial takes the
        // fixed fallback.
        if (serialNo != null && serialNo.length() > 0 ){
            mDevID = "IMEI:" + serialNo;
        } else {
            mDevID = "IMEI:emulator-5554"; // for generic devid case
        }
		Log.i("mDevID =", mDevID);

		// get device model
		mModel = SystemProperties.get("ro.product.model", "Unknown");
		
		// get build number
		mBuildNumber = SystemProperties.get("ro.build.description", "Unknown");
	}	
}
