/*
 * Preference screen with one auto-connect checkbox, stored under pcsync_auto_connect in the
 * pimSyncPref file and defaulting to true. onCreate loads the saved value into the checkbox and
 * registers a listener that commits each change immediately. onDestroy writes the checkbox state
 * once more.
 */
package com.htc.android.psclient;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class PCSyncSettingsOptions extends PreferenceActivity implements Preference.OnPreferenceChangeListener{
	private static final String LOG_TAG = "PCSyncSettingsOptions";
	private static final boolean DBG = true;
	/**
	 * The same file name PCSyncSettings opens with getSharedPreferences.
	 */
	private static final String PREF_NAME = "pimSyncPref";
	private static final String AUTO_CONNECT_PREF_KEY = "pcsync_auto_connect";
	private static final boolean DEFAULT_AUTO_CONNECT = true;	//true: auto connect, false: manually
	
	private CheckBoxPreference mAutoConnect;
	private SharedPreferences mSharedPref;
	private SharedPreferences.Editor mSharedPrefEditor;
	
	/**
	 * Accepts every change unchanged.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.layout.pcsync_settings_option);

		mSharedPref = getSharedPreferences(PREF_NAME, MODE_PRIVATE); 
		// One editor is kept for the activity's lifetime and shared by the change listener and
		// onDestroy.
		mSharedPrefEditor = mSharedPref.edit();
		mAutoConnect = (CheckBoxPreference) findPreference(AUTO_CONNECT_PREF_KEY);
		mAutoConnect.setChecked(mSharedPref.getBoolean(AUTO_CONNECT_PREF_KEY, DEFAULT_AUTO_CONNECT));
		mAutoConnect.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, Object objValue) {
				mSharedPrefEditor.putBoolean(AUTO_CONNECT_PREF_KEY, (Boolean) objValue);
				// If the commit fails it returns false, which rejects the change so the checkbox
				// keeps its old state.
				return mSharedPrefEditor.commit();	//Return true if save prf successfully
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// save pref
		mSharedPrefEditor.putBoolean(AUTO_CONNECT_PREF_KEY, mAutoConnect.isChecked());
		mSharedPrefEditor.commit();
		if(DBG) Log.d(LOG_TAG, "onDestroy");
	}
	
}
