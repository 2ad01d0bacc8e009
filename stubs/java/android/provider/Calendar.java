/*
 * All four URIs are built on AUTHORITY, and the Events column strings equal the events columns
 * PhoneProvider creates.
 */
package android.provider;

import android.net.Uri;

/**
 * Stand-in for the phone firmware's calendar provider contract, which SDK 35 lacks: the tables and
 * column names this app uses under the com.android.calendar authority, plus the firmware's PCSC
 * tracking table (one row per event _id with _guid, _add, _modify, _delete and _syncing). On the
 * host the calendar provider stand-in serves them.
 */
public final class Calendar {
	public static final String AUTHORITY = "com.android.calendar";
	public static final Uri PCSC_TRACKING_URI = Uri.parse("content://" + AUTHORITY + "/pcscTracking");

	public static final class Calendars implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/calendars");
	}

	public static final class Events implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");
		public static final String CALENDAR_ID = "calendar_id";
		public static final String ICAL_GUID = "iCalGUID";
		public static final String TITLE = "title";
		public static final String DTSTART = "dtstart";
		public static final String DTEND = "dtend";
		public static final String DURATION = "duration";
		public static final String EVENT_LOCATION = "eventLocation";
		public static final String DESCRIPTION = "description";
		public static final String ALL_DAY = "allDay";
		public static final String EVENT_TIMEZONE = "eventTimezone";
		public static final String HAS_ALARM = "hasAlarm";
		public static final String RRULE = "rrule";
		public static final String RDATE = "rdate";
		public static final String EXRULE = "exrule";
		public static final String EXDATE = "exdate";
	}

	public static final class Reminders implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/reminders");
		public static final String EVENT_ID = "event_id";
		public static final String METHOD = "method";
		public static final String MINUTES = "minutes";
		public static final int METHOD_ALERT = 1;
	}
}
