package com.htc.preference;

import android.preference.PreferenceActivity;

/**
 * Stand-in for the vendor UI library's preference screen that the phone's firmware carried: a
 * plain android.preference.PreferenceActivity.
 */
public class HtcPreferenceActivity extends PreferenceActivity {
}
