/*
 * Wraps the typed listener in a platform one that casts the clicked preference back.
 */
package com.htc.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Stand-in for the vendor UI library's preference that the phone's firmware carried: a plain
 * android.preference.Preference whose click listener is handed the HtcPreference.
 */
public class HtcPreference extends Preference {
	public interface OnPreferenceClickListener {
		boolean onPreferenceClick(HtcPreference preference);
	}

	public HtcPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPreferenceClickListener(final OnPreferenceClickListener listener) {
		super.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				return listener.onPreferenceClick((HtcPreference) preference);
			}
		});
	}
}
