package com.htc.android.psclient.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds one process-wide preferences file and a single shared editor, so every caller's pending
 * edits go out together in one commit.
 */
public class BasePrefs {
	protected static SharedPreferences mPrefs = null;							//Shared Preferences opened
	protected static SharedPreferences.Editor editor = null;					//Shared Preferences editor

	/**
     * To load the Shared Preferences to be used during the session.
     * It must be called B4 any other function can be used
     */
	public static void loadPrefs(Context context){
		// Must run before savePrefs; until then editor is null and savePrefs throws a
		// NullPointerException.
		mPrefs = context.getSharedPreferences("pimSyncPref", Context.MODE_PRIVATE);
    	editor = mPrefs.edit();
	}
	
    /**
     * To save the Shared Preferences
     */
	public static boolean savePrefs(){
		// commit writes synchronously and returns false if the write did not succeed.
		return editor.commit();
	}
}
