/*
 * Reads and writes two long values, the next and last sync times, kept in the calendar provider's
 * pcscSyncInfo table through the ContentResolver. Each getter queries a single column and returns
 * 0 when the query yields no row. Each setter writes one column with no selection, so the value
 * goes to every row behind the URI.
 */
package com.htc.android.psclient.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class CalendarPrefs {
	/**
	 * All four methods use this one URI, and no selection narrows it.
	 */
	static final Uri PCSC_SYNCINFO_URI = Uri.parse("content://com.android.calendar/pcscSyncInfo");
	private static final String NEXT_SYNCTIME = "NextSyncTime";
	private static final String LAST_SYNCTIME = "LastSyncTime";
	
	public static long getNextSyncTime(Context context) {
		// Stays 0 when the cursor has no first row, so callers cannot tell an empty table from a
		// stored 0.
		long nextSyncTime = 0;
		
		Cursor cursor = null;
		
		try {
			cursor = context.getContentResolver().query(PCSC_SYNCINFO_URI, new String[] { NEXT_SYNCTIME }, null, null, null);
			if (cursor.moveToFirst() == true) {
				int colum = cursor.getColumnIndex(NEXT_SYNCTIME);
				nextSyncTime = cursor.getLong(colum);
			}
		} finally {
			// Closed in finally so the cursor is released even if reading the column throws.
			if (cursor != null && cursor.isClosed() == false) {
				cursor.close();
			}
		}
		
		return nextSyncTime;
	}

	public static void setNextSyncTime(long nextSyncTime, Context context) {
		ContentValues values = new ContentValues();
		values.put(NEXT_SYNCTIME, nextSyncTime);
		
		// Null where clause and arguments, so the update applies to every row of the table.
		context.getContentResolver().update(PCSC_SYNCINFO_URI, values, null, null);
	}
	
	
	public static long getLastSyncTime(Context context) {
		long lastSyncTime = 0;
		
		Cursor cursor = null;
		
		try {
			cursor = context.getContentResolver().query(PCSC_SYNCINFO_URI, new String[] { LAST_SYNCTIME }, null, null, null);
			if (cursor.moveToFirst() == true) {
				int colum = cursor.getColumnIndex(LAST_SYNCTIME);
				lastSyncTime = cursor.getLong(colum);
			}
		} finally {
			if (cursor != null && cursor.isClosed() == false) {
				cursor.close();
			}
		}
		
		return lastSyncTime;
	}

	public static void setLastSyncTime(long lastSyncTime, Context context) {
		ContentValues values = new ContentValues();
		values.put(LAST_SYNCTIME, lastSyncTime);
		
		context.getContentResolver().update(PCSC_SYNCINFO_URI, values, null, null);
	}
}
