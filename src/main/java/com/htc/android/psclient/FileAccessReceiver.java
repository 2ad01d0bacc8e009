/*
 * Handles two file-system requests sent as broadcasts and answers each with an OK or NG broadcast.
 * A make-directory request creates the path given in MAKE_DIR. A copy request waits, then copies
 * the file at TEMP_FILE to the path in DEST_DIR. The reply action carries no extras, so senders
 * learn only whether the request succeeded.
 */
package com.htc.android.psclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileAccessReceiver extends BroadcastReceiver {

	String TAG = "FileAccessReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (action.equals("com.htc.android.psclient.MAKE_DIR")) {
			Log.d(TAG, "Receive Mkdir Action.");
			String strDir = intent.getStringExtra("MAKE_DIR");
			File newDir = new File(strDir);
			newDir.deleteOnExit();
			// Succeeds both when the directories are created now and when the path already exists
			// as a directory, so a repeated request still answers OK.
			boolean bResult = newDir.mkdirs() || newDir.isDirectory();
			
			if (bResult) {
				Intent i = new Intent();
				i.setAction("com.htc.android.psclient.MKDIR_OK");
				context.sendBroadcast(i);
				Log.i(TAG, "Make Dir OK. " + strDir);
			} else {
				Intent i = new Intent();
				i.setAction("com.htc.android.psclient.MKDIR_NG");
				context.sendBroadcast(i);
				Log.i(TAG, "Make Dir NG. " + strDir);
			}
		} else if (action.equals("com.htc.android.psclient.COPY_TEMP_TO_SD")) {
			Log.d(TAG, "Receive Copy Temp File to SD Card Action.");
			
			// Wait for several seconds before copying.
			try {
				// The sleep blocks onReceive itself for three seconds before the copy starts.
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
						
			String strTempFilePath = intent.getStringExtra("TEMP_FILE");
			String strDestFilePath = intent.getStringExtra("DEST_DIR");
			
			Log.d(TAG, "TempFile=" + strTempFilePath + " DestFile=" + strDestFilePath);
			
			// Copy file
			FileInputStream is = null;
			BufferedInputStream bis = null;
			FileOutputStream os = null;
			BufferedOutputStream bos = null;
			boolean bResult = false;
			
			// A null TEMP_FILE or DEST_DIR makes a stream constructor throw, which lands in the
			// catch below and yields an NG reply.
			try {
				is = new FileInputStream(strTempFilePath);
				bis = new BufferedInputStream(is);
				os = new FileOutputStream(strDestFilePath);
				bos = new BufferedOutputStream(os);
				
				int bufsize = 4096;
				byte[] buffer = new byte[bufsize];
				while (true) {
					int len = bis.read(buffer);
					// read returns -1 at the end of the stream; any non-positive length ends the
					// loop.
					if (len <= 0) {
						break;
					}
					bos.write(buffer, 0, len);
				}
				bos.flush();
				
				// Writing OK
				bResult = true;
				
			} catch (Exception e) {
				Log.e(TAG, "Copy Temp File to SD card Fail!");
				Log.e(TAG, "Exception: " + e.getMessage());
				e.printStackTrace();
			} finally {
				// The buffered wrappers are closed before their underlying streams, and every
				// close error is ignored so the reply is still sent.
				if (bis != null) {
					try { bis.close();} catch (Exception ex) {}
				}
				if (is != null) {
					try { is.close();} catch (Exception ex) {}
				}
				if (bos != null) {
					try { bos.close();} catch (Exception ex) {}
				}
				if (os != null) {
					try { os.close();} catch (Exception ex) {}
				}
			}
			
			if (bResult) {
				Intent i = new Intent();
				i.setAction("com.htc.android.psclient.CPTOSD_OK");
				context.sendBroadcast(i);
				Log.i(TAG, "Copy Temp File to SD card OK. DestFile=" + strDestFilePath);
			} else {
				Intent i = new Intent();
				i.setAction("com.htc.android.psclient.CPTOSD_NG");
				context.sendBroadcast(i);
				Log.i(TAG, "Copy Temp File to SD card NG. DestFile=" + strDestFilePath);
			}
		}// end if
	}// end onReceive
}
