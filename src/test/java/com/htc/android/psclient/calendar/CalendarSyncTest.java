/*
 * Tests CalendarSyncSource against the registered calendar provider. PC items are built as
 * vCalendar text by cal and wrapped by item. They are passed to addSyncItemList,
 * updateSyncItemList or deleteSyncItemList, and the test checks the returned statuses, the Events
 * and Reminders rows, and getMappings. Data flows the other way through startSync followed by the
 * getNext calls. A slow sync lists every stored event, and a fast sync lists phone-side changes
 * since the last sync. setUp registers the providers and builds a fresh source before every test.
 */
package com.htc.android.psclient.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Calendar.Events;
import android.provider.Calendar.Reminders;
import android.text.format.Time;

import com.htc.android.psclient.config.CalendarSrcConfig;
import com.htc.android.psclient.syncml.CalendarSyncSource;
import com.htc.android.psclient.syncml.core.SyncItem;
import com.htc.android.psclient.syncml.protocol.SyncMLCmd;
import com.htc.android.psclient.syncml.protocol.SyncMLDefs;
import com.htc.android.psclient.syncml.protocol.SyncStatus;
import com.htc.android.psclient.util.CodedException;
import com.htc.android.psclient.util.MultiStr;

import host.PhoneProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {
	private Context ctx;
	private ContentResolver cr;
	/**
	 * Rebuilt in setUp, so no test sees another's sync state.
	 */
	private CalendarSyncSource src;

	@Before
	public void setUp() {
		PhoneProvider.registerAll();
		ctx = RuntimeEnvironment.getApplication();
		cr = ctx.getContentResolver();
		src = new CalendarSyncSource(new CalendarSrcConfig(ctx), ctx);
	}

	/** Timed, all-day and recurring events from the PC are stored, mapped, and read back unchanged. */
	@Test
	public void pcEventsStoredMappedAndReadBack() {
		// all-day alarm: 18:00 local time the day before, i.e. 6 h before local midnight
		Time t = new Time();
		// Time.set takes seconds, minutes, hours, day, zero-based month and year, so this is the
		// evening before the Holiday event's all-day start. The stored reminder is 6 × 60 = 360
		// minutes.
		t.set(0, 0, 18, 19, 0, 2025);
		// The instant is kept, and format2445 then writes it in UTC whatever the test machine's
		// zone.
		t.switchTimezone(Time.TIMEZONE_UTC);
		// u3 and u4 carry vCalendar 1.0 recurrence rules, which the source must store in RRULE
		// form. u3's two EXDATE values must come back comma-joined.
		String[] texts = {
			cal("UID:u1", "SUMMARY:Meeting", "LOCATION:Room 4",
					"DESCRIPTION;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Line 1=0D=0AZ=C3=BCrich",
					"DTSTART:20250110T090000Z", "DTEND:20250110T100000Z", "AALARM:20250110T084500Z;;;"),
			cal("UID:u2", "SUMMARY:Holiday", "DTSTART:20250120", "DTEND:20250121", "AALARM:" + t.format2445() + ";;;"),
			cal("UID:u3", "SUMMARY:Standup", "DTSTART:20250106T080000Z", "DTEND:20250106T081500Z",
					"RRULE:W1 MO WE #10", "EXDATE:20250108T080000Z;20250113T080000Z"),
			cal("UID:u4", "SUMMARY:Review", "DTSTART:20250114", "DTEND:20250115", "RRULE:MP1 2+ TU 20251231T000000Z"),
		};
		ArrayList<SyncItem> adds = new ArrayList<SyncItem>();
		for (int i = 0; i < texts.length; i++)
			adds.add(item("Add", "g" + (i + 1), texts[i]));
		// One status per item, in input order; the source ref echoes the PC key.
		Vector<SyncStatus> st = src.addSyncItemList(adds);
		assertEquals(4, st.size());
		assertEquals("g4", st.get(3).getSourceRef());
		assertEquals(200, st.get(3).getCmdStatus());

		// Maps each new event's _id to the PC key it came from.
		Hashtable map = src.getMappings();
		// Each row holds the columns listed below, each followed by a bar, plus the reminder
		// minutes when hasAlarm is 1. For u1, a 09:00 start with an 08:45 alarm gives 15, and the
		// quoted-printable description is stored decoded with its CRLF kept. The recurring rows
		// store a duration instead: 08:00 to 08:15 gives P900S, and one all-day day gives P1D.
		// Their hasAlarm is 0, so nothing follows the last bar.
		String[] stored = {
			"u1|Meeting|Line 1\r\nZürich|0|null|null|null|1|15",
			"u2|Holiday|null|1|null|null|null|1|360",
			"u3|Standup|null|0|FREQ=WEEKLY;BYDAY=MO,WE;COUNT=10|P900S|20250108T080000Z,20250113T080000Z|0|",
			"u4|Review|null|1|FREQ=MONTHLY;BYDAY=2TU;UNTIL=20251231T000000Z|P1D|null|0|",
		};
		// Sorting by _id lines the rows up with insertion order, so row i must map to key g(i+1).
		Cursor c = cr.query(Events.CONTENT_URI, null, null, null, "_id");
		assertEquals(4, c.getCount());
		for (int i = 0; c.moveToNext(); i++) {
			String id = c.getString(c.getColumnIndex("_id"));
			String row = "";
			for (String col : new String[] { "iCalGUID", "title", "description", "allDay", "rrule", "duration",
					"exdate", "hasAlarm" })
				row += c.getString(c.getColumnIndex(col)) + "|";
			if (c.getInt(c.getColumnIndex("hasAlarm")) == 1)
				row += one(Reminders.CONTENT_URI, "minutes", "event_id=?", id);
			assertEquals(stored[i], row);
			assertEquals("g" + (i + 1), map.get(id));
		}
		c.close();

		// A slow sync must return every stored event as the exact original text, in the same
		// order, and then null.
		src.startSync(SyncMLDefs.PS_ALERT_CODE_SLOW);
		for (String text : texts)
			assertEquals(text, new String(src.getNextStoreItem().getItemContent()));
		assertNull(src.getNextStoreItem());
	}

	/** A Replace changes the event and its reminder (or drops it); a Delete removes the event. */
	@Test
	public void replaceAndDeleteFromPc() {
		src.addSyncItemList(list(item("Add", "g1", cal("UID:u1", "SUMMARY:Old", "DTSTART:20250110T090000Z",
				"DTEND:20250110T100000Z", "AALARM:20250110T084500Z;;;"))));
		// After one add, the only mapping key is the phone _id of that event.
		String id = (String) src.getMappings().keySet().iterator().next();

		// The Replace is addressed by the phone _id, which comes back as the target ref. The new
		// 08:30 alarm before a 09:00 start gives "30", and group_concat proves only one reminder
		// row is left.
		Vector<SyncStatus> st = src.updateSyncItemList(list(item("Replace", id, cal("UID:u1", "SUMMARY:New",
				"DTSTART:20250111T090000Z", "DTEND:20250111T110000Z", "AALARM:20250111T083000Z;;;"))));
		assertEquals(1, st.size());
		assertEquals(id, st.get(0).getTargetRef());
		assertEquals("New", one(Events.CONTENT_URI, "title", "_id=?", id));
		assertEquals("30", one(Reminders.CONTENT_URI, "group_concat(minutes)", "event_id=?", id));

		// A Replace without AALARM must clear hasAlarm and delete the reminder rows.
		src.updateSyncItemList(list(item("Replace", id, cal("SUMMARY:New", "DTSTART:20250111T090000Z"))));
		assertEquals("0", one(Events.CONTENT_URI, "hasAlarm", "_id=?", id));
		assertEquals("0", one(Reminders.CONTENT_URI, "count(*)", "event_id=?", id));

		// A Delete carries no content, only the phone _id.
		st = src.deleteSyncItemList(list(item("Delete", id, null)));
		assertEquals(1, st.size());
		assertEquals("0", one(Events.CONTENT_URI, "count(*)", null));
	}

	/** A batch the calendar refuses is reported failed item by item and dropped; the next is stored. */
	@Test
	public void refusedBatchFailsItsItemsOnly() {
		ArrayList<SyncItem> adds = new ArrayList<SyncItem>(), upds = new ArrayList<SyncItem>(),
				dels = new ArrayList<SyncItem>();
		// Only item 1 has a DURATION line in place of DTEND. The statuses show the first five
		// items failing together with 500, while the sixth is stored with 200.
		for (int i = 0; i < 6; i++)
			adds.add(item("Add", "g" + i, cal("SUMMARY:E" + i, "DTSTART:20250110T090000Z",
					i == 1 ? "DURATION:1 hour" : "DTEND:20250110T100000Z")));
		assertEquals("500 500 500 500 500 200 ", codes(src.addSyncItemList(adds)));
		String id = one(Events.CONTENT_URI, "_id", "title=?", "E5");
		assertEquals("1", one(Events.CONTENT_URI, "count(*)", null));
		for (int i = 0; i < 6; i++) {
			// the PC's own key in place of the phone's
			upds.add(item("Replace", i == 0 ? "g0" : id, cal("SUMMARY:New" + i, "DTSTART:20250111T090000Z")));
			dels.add(item("Delete", i == 0 ? "g0" : id, null));
		}
		// The same pattern holds for replaces: the PC key on item 0 sinks the first five, and only
		// the sixth lands, renaming E5 to New5.
		assertEquals("500 500 500 500 500 200 ", codes(src.updateSyncItemList(upds)));
		assertEquals("New5", one(Events.CONTENT_URI, "title", "_id=?", id));
		assertEquals("500 500 500 500 500 200 ", codes(src.deleteSyncItemList(dels)));
		// The sixth delete removes E5, the only stored event.
		assertEquals("0", one(Events.CONTENT_URI, "count(*)", null));
	}

	/** An add without a key is stored and maps to nothing. */
	@Test
	public void addWithoutKeyStored() {
		// A null key still gives status 200, but no mapping entry is made.
		assertEquals("200 ", codes(src.addSyncItemList(list(item("Add", null, cal("SUMMARY:A", "DTSTART:20250110T090000Z"))))));
		assertEquals("A", one(Events.CONTENT_URI, "title", null));
		assertTrue(src.getMappings().isEmpty());
	}

	/** A text without a VEVENT is reported with 415 and nothing is stored for it. */
	@Test
	public void textWithoutEventIsReported() {
		try {
			// A VTODO-only text makes the add throw CodedException with code 415 instead of
			// returning a status.
			src.addSyncItemList(list(item("Add", "g1", "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VTODO\r\n"
					+ "DTSTART:20250110T090000Z\r\nSUMMARY:Task\r\nEND:VTODO\r\nEND:VCALENDAR\r\n")));
			fail();
		} catch (CodedException e) {
			assertEquals(415, e.getCode());
		}
		assertEquals("0", one(Events.CONTENT_URI, "count(*)", null));
	}

	/** Phone-side changes since the last sync go out as new, updated and deleted items, once. */
	@Test
	public void phoneChangesListedForFastSync() {
		src.addSyncItemList(list(item("Add", "g1", cal("SUMMARY:A", "DTSTART:20250110T090000Z")),
				item("Add", "g2", cal("SUMMARY:B", "DTSTART:20250111T090000Z"))));
		// The slow sync clears the flags, so only the changes below count for the fast sync.
		src.startSync(SyncMLDefs.PS_ALERT_CODE_SLOW); // a slow sync clears the tracking flags
		String a = one(Events.CONTENT_URI, "_id", "title=?", "A"), b = one(Events.CONTENT_URI, "_id", "title=?", "B");

		// Calendar 1 is listed; the insert into calendar 2 must not be.
		Uri added = cr.insert(Events.CONTENT_URI, event(1, "C"));
		cr.insert(Events.CONTENT_URI, event(2, "Other calendar"));
		cr.update(Uri.withAppendedPath(Events.CONTENT_URI, a), event(1, "A2"), null, null);
		cr.delete(Uri.withAppendedPath(Events.CONTENT_URI, b), null, null);

		// The fast sync must yield exactly one new, one updated and one deleted item. The new
		// item's key is the row id from the insert URI, and the deleted item's key is B's former
		// _id.
		src.startSync(SyncMLDefs.PS_ALERT_CODE_FAST);
		SyncItem n = src.getNextNewStoreItem(), u = src.getNextUpdatedStoreItem(), d = src.getNextDeletedStoreItem();
		assertEquals(added.getLastPathSegment(), n.getItemKey());
		assertTrue(new String(n.getItemContent()).contains("SUMMARY:C\r\nDTSTART:20250112T090000Z\r\n"));
		assertEquals(a, u.getItemKey());
		assertTrue(new String(u.getItemContent()).contains("SUMMARY:A2\r\n"));
		assertEquals(b, d.getItemKey());
		assertNull(src.getNextNewStoreItem());
		assertNull(src.getNextUpdatedStoreItem());
		assertNull(src.getNextDeletedStoreItem());

		// A second source sees no new or deleted items, so the first fast sync must have cleared
		// the flags.
		CalendarSyncSource next = new CalendarSyncSource(new CalendarSrcConfig(ctx), ctx);
		next.startSync(SyncMLDefs.PS_ALERT_CODE_FAST);
		assertNull(next.getNextNewStoreItem());
		assertNull(next.getNextDeletedStoreItem());
	}

	/**
	 * Wraps the lines in a VCALENDAR 1.0 and VEVENT envelope with CRLF endings. This same text is
	 * what a slow sync has to return byte for byte.
	 */
	private static String cal(String... lines) {
		StringBuilder sb = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n");
		for (String l : lines)
			sb.append(l).append("\r\n");
		return sb.append("END:VEVENT\r\nEND:VCALENDAR\r\n").toString();
	}

	/**
	 * Content is null for deletes. Every item gets message ref "2".
	 */
	private static SyncItem item(String cmd, String key, String text) {
		SyncItem it = new SyncItem(key, new SyncMLCmd(cmd, "3", "text/calendar"), 'N', null,
				text == null ? null : text.getBytes());
		it.setMessageRef(new MultiStr("2"));
		return it;
	}

	/**
	 * Each status is followed by a space, so one item gives "200 ".
	 */
	private static String codes(Vector<SyncStatus> st) {
		String codes = "";
		for (SyncStatus s : st)
			codes += s.getCmdStatus() + " ";
		return codes;
	}

	private static ArrayList<SyncItem> list(SyncItem... items) {
		ArrayList<SyncItem> l = new ArrayList<SyncItem>();
		for (SyncItem i : items)
			l.add(i);
		return l;
	}

	/**
	 * The event has a UTC zone and a fixed start, and no end or duration.
	 */
	private static ContentValues event(int calendar, String title) {
		ContentValues cv = new ContentValues();
		cv.put(Events.CALENDAR_ID, calendar);
		cv.put(Events.TITLE, title);
		cv.put(Events.DTSTART, 1736672400000L); // 2025-01-12 09:00 UTC
		cv.put(Events.EVENT_TIMEZONE, Time.TIMEZONE_UTC);
		return cv;
	}

	/** The first row's one column, as text ("" when there is no row). */
	private String one(Uri uri, String column, String where, String... args) {
		Cursor c = cr.query(uri, new String[] { column }, where, args, null);
		try {
			return c.moveToFirst() ? String.valueOf(c.getString(0)) : "";
		} finally {
			c.close();
		}
	}
}
