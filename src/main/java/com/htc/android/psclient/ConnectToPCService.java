/*
 * Keeps a UsbConnectedReceiver registered for a fixed set of connection, feature, headset, hotspot
 * and locale broadcasts for as long as the service runs. The receiver is registered in onCreate
 * and unregistered in onDestroy, and the service does not support binding.
 */
package com.htc.android.psclient;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class ConnectToPCService extends Service {

    private static final String TAG = "ConnectToPCService";
    private UsbConnectedReceiver usbRecv;
    private IntentFilter filter = new IntentFilter();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "--onCreate()");

        // The receiver is created once per service instance and reused when it is unregistered in
        // onDestroy.
        if (null == usbRecv) {
            usbRecv = new UsbConnectedReceiver();
            Log.d(TAG, "--new UsbConnectedReceiver()");
        }

        //filter UsbReceiver the new features
        filter.addAction("psclient.intent.action.usb_status");
        filter.addAction("com.htc.android.psclient.SERVER_STARTUP");
        filter.addAction("com.htc.is.enabled");
        filter.addAction("com.htc.is.disabled");
        filter.addAction("com.htc.ipt.enabled");
        filter.addAction("com.htc.ipt.disabled");
        filter.addAction("INTENT_OPTION_CHANGED");
        filter.addAction("com.htc.android.ackISOFF");
        filter.addAction("action.pctoolIsConnected");
        filter.addAction("android.intent.action.HEADSET_PLUG");
        filter.addAction("android.net.hotspot.HOTSPOT_STATE_CHANGED");	
        filter.addAction("android.intent.action.LOCALE_CHANGED");
        // The receiver is registered with the service context, so it hears these actions only
        // while this service is alive.
        this.registerReceiver(usbRecv, filter);// register the receiver
        Log.d(TAG, "--registerReceiver");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "--onDestroy()");
        this.unregisterReceiver(usbRecv);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes binding fail; the service is meant to be started, not bound.
        return null;
    }

}
