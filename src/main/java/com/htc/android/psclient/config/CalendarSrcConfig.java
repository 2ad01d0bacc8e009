/*
 * Gives the sync engine the calendar source's fixed settings and routes its last and next sync
 * times to CalendarPrefs, using the context given at construction. Nothing is cached here, so
 * every getter reads the stored value.
 */
package com.htc.android.psclient.config;

import android.content.Context;

import com.htc.android.psclient.preferences.CalendarPrefs;
import com.htc.android.psclient.syncml.core.SrcConfig;
import com.htc.android.psclient.syncml.protocol.SyncMLDefs;

/**
 * The calendar source: events, two-way sync, anchors in the calendar pcscSyncInfo table.
 */
public class CalendarSrcConfig extends SrcConfig {
	private Context mContext;

	public CalendarSrcConfig(Context context) {
		// Everything passed here is fixed for the object's life; only the sync times change later.
		super("Calendar", "AGENDA", "text/calendar", "none", SyncMLDefs.PS_ALERT_CODE_FAST);
		mContext = context;
	}

	public long getLastSyncTime() {
		return CalendarPrefs.getLastSyncTime(mContext);
	}

	public void setLastSyncTime(long time) {
		CalendarPrefs.setLastSyncTime(time, mContext);
	}

	public long getNextSyncTime() {
		return CalendarPrefs.getNextSyncTime(mContext);
	}

	public void setNextSyncTime(long time) {
		CalendarPrefs.setNextSyncTime(time, mContext);
	}
}
