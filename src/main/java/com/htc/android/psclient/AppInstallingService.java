/*
 * Hands an APK file to the system package installer and then stops. onStart takes a file name from
 * the FILEPATH extra, resolves it under /data/local/tmp and starts an ACTION_VIEW activity typed
 * as a package archive. Bound clients get a binder that returns this service instance.
 */
package com.htc.android.psclient;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

public class AppInstallingService extends Service{
	
	 /**
     * Class for clients to access.
     */
    public class AppInstallingServiceBinder extends Binder {
    	AppInstallingService getService() {
            return AppInstallingService.this;
        }
    }

    private final String TAG = "AppInstallingService";
    
   private final IBinder mBinder = new AppInstallingServiceBinder();

   @Override
	public void onStart(Intent intent, int startId){
	    super.onStart(intent, startId);
	    
	    String filename = intent.getStringExtra("FILEPATH");
	    
	    startInstall(filename);
	    stopSelf();
	}
	
    @Override
	public IBinder onBind(Intent intent){
    		Log.i(TAG, "onBind()");
			return mBinder;
	}
    
    public void startInstall(String filename){
        
        // The extra is appended as it stands, so it must be a bare name relative to that folder; a
        // missing extra becomes the text "null".
        Uri apkfile = Uri.fromFile(new File("/data/local/tmp/" + filename));
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setDataAndType(
        	apkfile, "application/vnd.android.package-archive");
        // NEW_TASK is needed because a Service has no activity task to start into.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);        
    }
    
}
