/*
 * Each authority gets its own instance and database file holding the TABLES rows that name it;
 * every call takes the table from the URI's first segment, and writes to tracked tables flag
 * pcscTracking through mark. Unlike the platform providers, it never notifies observers.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Downloads;
import android.provider.htcCheckin;
import android.text.TextUtils;

import com.htc.util.backup.PCSyncStatusProviderUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's content providers: contacts, calendar, backup status, update check and
 * downloads. One SQLite database per authority, one table per first path segment, served on
 * content://authority/table and content://authority/table/id. A column that a caller writes and
 * the table lacks is added when first written. As the phone firmware did, a new, changed or
 * deleted raw contact or event (a change to its data rows or reminders counts as a change) marks
 * its row in the authority's pcscTracking table (_add, _modify, _delete; _guid 'null'), and
 * pcscSyncInfo holds one row of sync times. As on the phone, a batch is applied whole or not at
 * all, an id in the path must be a number, and an event without an end whose duration does not
 * parse is refused.
 */
public class PhoneProvider extends ContentProvider {
	private static final String CONTACTS = "com.android.contacts";
	private static final String CALENDAR = "com.android.calendar";
	private static final String TRACKING = "pcscTracking";
	private static final String TRACKING_COLUMNS = "_add INTEGER DEFAULT 0, _modify INTEGER DEFAULT 0,"
			+ " _delete INTEGER DEFAULT 0, _syncing INTEGER DEFAULT 0, _guid TEXT DEFAULT 'null'";
	private static final String SYNC_INFO_COLUMNS = "NextSyncTime INTEGER DEFAULT 0, LastSyncTime INTEGER DEFAULT 0";

	// authority, table, its columns besides _id
	private static final String[][] TABLES = {
		{CONTACTS, "raw_contacts", "account_name TEXT, account_type TEXT, display_name TEXT,"
				+ " starred INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, sync4 TEXT"},
		{CONTACTS, "data", "raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT,"
				+ " data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT,"
				+ " data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB"},
		{CONTACTS, "groups", "account_name TEXT, account_type TEXT, title TEXT, deleted INTEGER DEFAULT 0"},
		{CONTACTS, "pcscSyncInfo", SYNC_INFO_COLUMNS},
		{CONTACTS, TRACKING, TRACKING_COLUMNS},
		{CALENDAR, "events", "calendar_id INTEGER, iCalGUID TEXT, title TEXT, dtstart INTEGER, dtend INTEGER,"
				+ " duration TEXT, eventLocation TEXT, description TEXT, allDay INTEGER DEFAULT 0,"
				+ " eventTimezone TEXT, hasAlarm INTEGER DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT"},
		{CALENDAR, "reminders", "event_id INTEGER, method INTEGER, minutes INTEGER"},
		{CALENDAR, "calendars", "hidden INTEGER DEFAULT 0"},
		{CALENDAR, "pcscSyncInfo", SYNC_INFO_COLUMNS},
		{CALENDAR, TRACKING, TRACKING_COLUMNS},
		{PCSyncStatusProviderUtil.CONTENT_URI.getAuthority(), PCSyncStatusProviderUtil.CONTENT_URI.getLastPathSegment(),
				"status INTEGER"},
		{htcCheckin.Message.CONTENT_URI.getAuthority(), htcCheckin.Message.CONTENT_URI.getLastPathSegment(),
				"link TEXT, version TEXT, feature TEXT, size TEXT"},
		{Downloads.Impl.AUTHORITY, Downloads.Impl.CONTENT_URI.getLastPathSegment(),
				"entity TEXT, status INTEGER, _data TEXT, lastmod INTEGER"},
	};

	// tracked item table, the table of its parts, the parts' column holding the item's _id
	private static final String[][] TRACKED = {
		{"raw_contacts", "data", "raw_contact_id"},
		{"events", "reminders", "event_id"},
	};

	private String mAuthority;
	private SQLiteOpenHelper mHelper;

	/** Registers this provider under every authority the app reads or writes. */
	public static void registerAll() {
		LinkedHashSet<String> authorities = new LinkedHashSet<String>();
		for (String[] t : TABLES)
			authorities.add(t[0]);
		for (String authority : authorities)
			Robolectric.setupContentProvider(PhoneProvider.class, authority);
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		// mAuthority is set before super.attachInfo, which calls onCreate, so the database file
		// can carry the authority's name.
		mAuthority = info.authority;
		super.attachInfo(context, info);
	}

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), mAuthority + ".db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String[] t : TABLES) {
					if (!t[0].equals(mAuthority))
						continue;
					db.execSQL("CREATE TABLE " + t[1] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + t[2] + ")");
					// the phone's own calendar 1 and the one row of sync times
					if (t[1].equals("pcscSyncInfo") || t[1].equals("calendars"))
						db.execSQL("INSERT INTO " + t[1] + " (_id) VALUES (1)");
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mHelper.getWritableDatabase().query(uri.getPathSegments().get(0), projection,
				where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPathSegments().get(0);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		addColumns(db, table, values);
		// Only an event inserted without dtend has its duration checked: "P1D" and "-PT30M" pass,
		// "1 day" throws.
		String duration = table.equals("events") && values.get("dtend") == null ? values.getAsString("duration") : null;
		if (duration != null && !duration.matches("[+-]?P[0-9WDTHMS]+"))
			throw new IllegalArgumentException("Could not insert event, duration " + duration);
		long id = db.insertOrThrow(table, "_id", values);
		String[] t = tracked(table);
		// A new item flags _add under its own id; a new part flags _modify on the item its link
		// column names.
		if (t != null && t[0].equals(table))
			mark(db, id, "_add");
		else if (t != null && values.getAsLong(t[2]) != null)
			mark(db, values.getAsLong(t[2]), "_modify");
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = uri.getPathSegments().get(0);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		addColumns(db, table, values);
		String where = where(uri, selection);
		String[] args = args(uri, selectionArgs);
		ArrayList<Long> items = items(db, table, where, args);
		int count = db.update(table, values, where, args);
		for (long id : items)
			mark(db, id, "_modify");
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = uri.getPathSegments().get(0);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String where = where(uri, selection);
		String[] args = args(uri, selectionArgs);
		ArrayList<Long> items = items(db, table, where, args);
		int count = db.delete(table, where, args);
		String[] t = tracked(table);
		for (long id : items) {
			// t is read only inside the loop, which is empty for untracked tables, so its null is
			// never used.
			if (t[0].equals(table)) {
				// the item's parts go with it
				db.delete(t[1], t[2] + "=?", new String[] { String.valueOf(id) });
				mark(db, id, "_delete");
			} else {
				mark(db, id, "_modify");
			}
		}
		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// The base applyBatch calls this provider's own methods on the same database, so any
			// throw skips setTransactionSuccessful and rolls everything back.
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static String[] tracked(String table) {
		for (String[] t : TRACKED)
			if (t[0].equals(table) || t[1].equals(table))
				return t;
		return null;
	}

	/** The _id of each tracked item the rows matched by where belong to; none for other tables. */
	private static ArrayList<Long> items(SQLiteDatabase db, String table, String where, String[] args) {
		ArrayList<Long> items = new ArrayList<Long>();
		String[] t = tracked(table);
		if (t == null)
			return items;
		Cursor c = db.query(table, new String[] { t[0].equals(table) ? "_id" : t[2] }, where, args, null, null, null);
		while (c.moveToNext())
			if (!c.isNull(0))
				items.add(c.getLong(0));
		c.close();
		return items;
	}

	private static void mark(SQLiteDatabase db, long id, String flag) {
		db.execSQL("INSERT OR IGNORE INTO " + TRACKING + " (_id) VALUES (?)", new Object[] { id });
		db.execSQL("UPDATE " + TRACKING + " SET " + flag + "=1 WHERE _id=?", new Object[] { id });
	}

	private static void addColumns(SQLiteDatabase db, String table, ContentValues values) {
		HashSet<String> columns = new HashSet<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext())
			columns.add(c.getString(1).toLowerCase());
		c.close();
		for (String key : values.keySet())
			if (!columns.contains(key.toLowerCase()))
				db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + key + "\"");
	}

	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2)
			return selection;
		return "_id=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().size() < 2)
			return selectionArgs;
		ArrayList<String> args = new ArrayList<String>();
		// A non-numeric id such as events/abc throws NumberFormatException.
		args.add(String.valueOf(Long.parseLong(uri.getPathSegments().get(1))));
		if (selectionArgs != null)
			for (String arg : selectionArgs)
				args.add(arg);
		return args.toArray(new String[args.size()]);
	}
}
