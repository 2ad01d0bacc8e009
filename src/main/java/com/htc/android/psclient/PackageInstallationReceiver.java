/*
 * Deletes the staged APK for a package once the system reports that package added or changed.
 * onReceive reads the package name from the intent data and hands it to a new thread. That thread
 * builds the path under the temp folder, checks that the file sits directly in that folder, and
 * runs rm through su, waiting for its exit code.
 */
package com.htc.android.psclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class PackageInstallationReceiver extends BroadcastReceiver{
	private final static String TAG = "PackageInstallationReceiver";
	private final static boolean DBG = true;
	private final static String RM_TEMP_PACKAGE_PATH = "/data/local/tmp/";
	private final static String SUFFIX_APK = ".apk";
	private final static String RM_COMMAND = "/system/xbin/su 0 /system/bin/rm ";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        final String packageName = intent.getData().getSchemeSpecificPart();
        
        // Listen for package installed or changed
        if (Intent.ACTION_PACKAGE_ADDED.equals(action) ||
    			Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
        	
        	// Remove temp package file
        	Thread removeThread = new Thread() {
        		public void run() {
        			removeTempPackageFile(packageName);
        		}
        	};
        	// exec and waitFor block, so they run off the thread that calls onReceive.
        	removeThread.start();
        }
	}
	private void removeTempPackageFile(String pkgName) {
		// For package com.example.app this gives /data/local/tmp/com.example.app.apk.
		String removePkgPath = RM_TEMP_PACKAGE_PATH + pkgName + SUFFIX_APK;
		File pkgFile = new File(removePkgPath);

		if (pkgFile.exists()) {
			try {
				// A name holding '/' or '..' resolves outside the folder and stops here.
				if (!isInTempFolder(pkgFile)) {
					Log.e(TAG, "Remove " + removePkgPath + " Fail!");
					return;
				}
				if(DBG) Log.d(TAG, "Removing..." + removePkgPath);
				// Splitting yields su, 0 and the rm path; the APK path is added as one more
				// element, so spaces in it are never split.
				String[] rmArgs = RM_COMMAND.trim().split(" ");
				String[] command = new String[rmArgs.length + 1];
				System.arraycopy(rmArgs, 0, command, 0, rmArgs.length);
				command[rmArgs.length] = removePkgPath;
				Process process = Runtime.getRuntime().exec(command);
				int returnCode = process.waitFor();
				if(DBG) Log.d(TAG, "Remove Return Code=" + returnCode);
			} catch (Exception e) {
				Log.e(TAG, "Remove " + removePkgPath + " Fail!");
				e.printStackTrace();
			}
		}
	}

	private static boolean isInTempFolder(File file) throws IOException {
		File base = new File(RM_TEMP_PACKAGE_PATH).getCanonicalFile();
		File parent = file.getAbsoluteFile().getParentFile();
		// Both sides are compared in canonical form, so links and '..' are resolved before the
		// match.
		return parent != null && parent.getCanonicalFile().equals(base);
	}
}
