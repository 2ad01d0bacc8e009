/*
 * Plays the PC side of contacts and calendar sync against ObexService on loopback port 7901, using
 * a small framed protocol. A request is one op byte, a length, an optional NUL-terminated content
 * type and the body; the reply is a status code and a length-prefixed UTF-8 body. A test sends a
 * SAN and then runs session() for each source: read package 1, put the alert as package 2, read
 * package 3, put the changes as package 4, read package 5 and acknowledge it. Reflection reaches
 * the service's helper object, to call its put callback directly and to hold its monitor.
 */
package com.htc.android.psclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import com.htc.android.psclient.preferences.CalendarPrefs;
import com.htc.android.psclient.preferences.ContactPrefs;
import com.htc.android.psclient.util.CodedException;
import host.PhoneProvider;
import host.Start;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The PC side of contacts and calendar sync: a client speaking the OBEX stand-in's wire format on
 * loopback drives ObexService's SyncML sessions (SAN, packages 1 to 6).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncSessionTest {
	static final int PORT = 7901;
	static final String SYNCML = "application/vnd.syncml+xml";
	static final String SAN = "application/vnd.syncml.ds.notification";
	static final Uri RAW = Uri.parse("content://com.android.contacts/raw_contacts");
	static final Uri DATA = Uri.parse("content://com.android.contacts/data");
	static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
	static final String NAME = "vnd.android.cursor.item/name";

	Start host;
	ContentResolver cr;
	Socket pc;
	DataInputStream in;
	DataOutputStream out;
	/**
	 * Status code of the last reply, set by every req() call.
	 */
	int code;
	/**
	 * Counts messages across the whole test. msg() increments it first, so the first MsgID is 1,
	 * and direct() calls use up numbers too.
	 */
	int msgId;

	@Before
	public void up() throws Exception {
		// Set before the service starts, so that it listens on this port.
		System.setProperty("psclient.obex.port", String.valueOf(PORT));
		host = new Start();
		PhoneProvider.registerAll();
		cr = host.app.getContentResolver();
		host.app.startService(new Intent(host.app, ObexService.class));
		host.step(100);
		// Retries about every 50 ms of real time while the server thread is not yet listening. The
		// 102nd refusal (i == 101) rethrows.
		for (int i = 0; pc == null; i++) {
			try {
				pc = new Socket("127.0.0.1", PORT);
			} catch (ConnectException e) {
				if (i > 100)
					throw e;
				Thread.sleep(50);
			}
		}
		pc.setSoTimeout(20000);
		in = new DataInputStream(pc.getInputStream());
		out = new DataOutputStream(pc.getOutputStream());
		// Every test begins with a 'C' request with no type and no body.
		req('C', null, new byte[0]);
	}

	@After
	public void down() throws Exception {
		if (pc != null)
			pc.close();
		host.finish();
		// Waits up to about five seconds for the helper to report that it has finished, so the
		// next test's service does not meet one still running.
		for (int i = 0; !ObexHelper.obexFinished && i < 100; i++)
			Thread.sleep(50);
		System.clearProperty("psclient.obex.port");
	}

	/** The whole job: slow sync of both sources, then a fast sync of the changes both ways. */
	@Test
	public void sanRunsSlowThenFastSyncOfContactsAndCalendar() throws Exception {
		// Ann and Bob exist only on the phone before the first sync.
		long ann = contact("Ann", "Lee"), bob = contact("Bob", "Roe");
		long meeting = event("Meeting");
		// The inner san(2, ...) builds the bytes for two syncs, and the outer san(...) puts them.
		// A reply code of 1 means the SAN was taken.
		assertEquals(1, san(san(2, "CONTACTS", "AGENDA")));

		String[] c = session("Contacts", 201, "<Add><CmdID>5</CmdID>" + item("Source", "pc1", null,
				"<![CDATA[" + vcard("Doe;Cy") + "]]>") + "</Add>");
		// Package 1 must alert with 201, the SyncML slow-sync code, and a last anchor of 0 for
		// this first sync.
		assertTrue(c[0], c[0].contains("<Data>201</Data>") && c[0].contains("<Last>0</Last>"));
		// In a slow sync, every phone contact is sent in Replace commands in package 3.
		assertTrue(c[1], c[1].contains("<Replace>") && c[1].contains("N:Lee;Ann") && c[1].contains("N:Roe;Bob"));
		// The phone must echo the PC's next anchor, which session() sets to "N" plus the source
		// name.
		assertTrue(c[1].contains("<Next>NContacts</Next>"));
		// mapped() finds the phone id that package 5 gives to the PC's key pc1. The vCard N value
		// Doe;Cy must be stored with the display name Cy Doe.
		long cy = mapped(c[2], "pc1");
		assertEquals("Cy Doe", value(RAW, cy, "display_name"));
		// The phone's own numeric next anchor from package 1 is what gets stored as the contacts
		// last sync time.
		long last = next(c[0]);
		assertEquals(last, ContactPrefs.getLastSyncTime(host.app));

		// The &amp; in the XML must reach the stored title as a single &.
		String[] e = session("Calendar", 201, "<Add><CmdID>5</CmdID>" + item("Source", "pc2", null,
				vcal("Lunch &amp; talk")) + "</Add>");
		assertTrue(e[1], e[1].contains("SUMMARY:Meeting"));
		long lunch = mapped(e[2], "pc2");
		assertEquals("Lunch & talk", value(EVENTS, lunch, "title"));
		assertEquals(next(e[0]), CalendarPrefs.getLastSyncTime(host.app));
		// A 'D' request ends this round. The fast sync below starts again with 'C'.
		req('D', null, new byte[0]);

		// changes on the phone since: Ann renamed, Bob deleted, Dee added, the meeting moved
		ContentValues v = new ContentValues();
		v.put("data2", "Anna");
		cr.update(DATA, v, "raw_contact_id=?", new String[] { String.valueOf(ann) });
		cr.delete(at(RAW, bob), null, null);
		contact("Dee", "Fox");
		v = new ContentValues();
		v.put("title", "Meeting moved");
		cr.update(at(EVENTS, meeting), v, null, null);

		req('C', null, new byte[0]);
		assertEquals(1, san(san(2, "CONTACTS", "AGENDA")));
		// Fast sync (code 200). The PC replaces Ann with a base64 vCard marked with format b64,
		// and deletes the contact it added as pc1 by its phone id.
		c = session("Contacts", 200, "<Replace><CmdID>5</CmdID>" + item("Target", String.valueOf(ann), "b64",
				Base64.encodeToString(vcard("Lee;Annie").getBytes(), Base64.NO_WRAP)) + "</Replace>"
				+ "<Delete><CmdID>6</CmdID>" + item("Target", String.valueOf(cy), null, null) + "</Delete>");
		assertTrue(c[0], c[0].contains("<Data>200</Data>"));
		// The last anchor is now the next anchor of the first round, and the new next anchor
		// becomes the stored time.
		assertEquals(last, next(c[0], "Last"));
		assertEquals(ContactPrefs.getLastSyncTime(host.app), next(c[0]));
		assertTrue(c[1], c[1].contains("<Add>") && c[1].contains("N:Fox;Dee"));
		assertTrue(c[1].contains("<Replace>") && c[1].contains("N:Lee;Anna"));
		// Bob's deletion is sent with his phone id as the LocURI.
		assertTrue(c[1].contains("<Delete>") && c[1].contains("<LocURI>" + bob + "</LocURI>"));
		assertFalse(c[2], c[2].contains("<Cmd></Cmd>")); // no blank status for the Replace
		// Cy was added by the PC in the first round and has not changed on the phone since, so the
		// fast sync must not send it back.
		assertFalse(c[1].contains("Doe"));
		// Package 3 sent Anna before the PC's package 4 arrived, so the PC's replace wins and the
		// given name ends as Annie.
		assertEquals("Annie", name(ann));
		assertFalse(exists(RAW, cy));

		e = session("Calendar", 200, "<Delete><CmdID>5</CmdID>" + item("Target", String.valueOf(lunch), null, null)
				+ "</Delete>");
		// Package 3 must carry the moved meeting but not the PC's own lunch event.
		assertTrue(e[1], e[1].contains("SUMMARY:Meeting moved") && !e[1].contains("Lunch"));
		assertFalse(exists(EVENTS, lunch));
	}

	/** Package 2's alert statuses and malformed packages, as ObexHelper's parsing intends. */
	@Test
	public void refreshRequiredForcesSlowSyncAndMalformedMessagesFail500() throws Exception {
		contact("Ann", "Lee");
		ContactPrefs.setLastSyncTime(5, host.app);
		assertEquals(1, san(san(1, "CONTACTS")));
		// The stored time 5 must be reported as package 1's last anchor.
		assertTrue(get().contains("<Last>5</Last>"));
		// no Status for SyncHdr
		assertEquals(500, direct(msg(status("Alert", 200) + alert(200, "Contacts", "N1"))).getCode());
		// 508 for the alert: a slow sync whatever the alert's code, every contact in one Replace
		assertEquals(1, put(msg(status("SyncHdr", 200) + status("Alert", 508) + alert(200, "Contacts", "N1"))));
		String p3 = get();
		// A slow sync sends only Replace, never Add, and keeps the PC's next anchor N1.
		assertTrue(p3, p3.contains("<Replace>") && !p3.contains("<Add>") && p3.contains("N:Lee;Ann") && p3.contains("<Next>N1</Next>"));
		// package 4 without SyncML
		assertEquals(500, direct("<SyncHdr><MsgID>2</MsgID></SyncHdr><SyncBody><Final/></SyncBody>").getCode());
		// a Sync for another source
		assertEquals(500, direct(msg(sync("Calendar", ""))).getCode());
	}

	/**
	 * A first package 4 message of over 500 adds is stored; so are adds that the final package
	 * flushes while the insert thread waits for the lock with a batch in view, once.
	 */
	@Test
	public void manyAddsStoredOnce() throws Exception {
		assertEquals(1, san(san(2, "CONTACTS", "CONTACTS")));
		// 501 adds in one Add command of the first package 4 message; all of them must be stored.
		session("Contacts", 201, adds(501));
		assertEquals(501, count(RAW));

		get();
		// The get() above reads package 1 of the second sync the SAN asked for. This put answers
		// it with a fast-sync alert.
		assertEquals(1, put(msg(status("SyncHdr", 200) + status("Alert", 200) + alert(200, "Contacts", "N2"))));
		assertTrue(get().contains("<Final/>"));
		Object helper = helper();
		// While this thread holds the helper's monitor, the insert thread started by the package 4
		// below cannot store. Removing <Final/> keeps that message from being the last one.
		synchronized (helper) {
			assertEquals(1, put(msg(status("SyncHdr", 200) + sync("Contacts", adds(80))).replace("<Final/>", "")));
			Thread.sleep(300); // the insert thread now waits for the lock
			// The final package is delivered on this thread while it still holds the monitor.
			serverPut(msg(status("SyncHdr", 200)));
		}
		Thread.sleep(200);
		synchronized (helper) { // after the insert thread's turn
			// 501 from the first session plus 80 here. Any other count means a batch was lost or
			// stored twice.
			assertEquals(581, count(RAW));
		}
	}

	static String adds(int n) {
		// All n items go in one Add with CmdID 5, keyed pc0, pc1 and so on, with family name Doe
		// and given names K0, K1 and so on.
		StringBuilder adds = new StringBuilder("<Add><CmdID>5</CmdID>");
		for (int i = 0; i < n; i++)
			adds.append(item("Source", "pc" + i, null, "<![CDATA[" + vcard("Doe;K" + i) + "]]>"));
		return adds.append("</Add>").toString();
	}

	int count(Uri uri) {
		try (Cursor c = cr.query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	/** A SAN that is too short, truncated or names no sync is refused; a good one is still taken. */
	@Test
	public void shortOrEmptySanIsRefused() throws Exception {
		byte[] good = san(1, "CONTACTS");
		// 24 bytes keep only the 23-byte header and the one byte after it.
		assertEquals(0, san(Arrays.copyOf(good, 24)));
		// Dropping the last byte cuts the sync's URI short.
		assertEquals(0, san(Arrays.copyOf(good, good.length - 1)));
		// A SAN with a count of 0 and no syncs must answer 2, not 1.
		assertEquals(2, san(san(0)));
		// The full SAN is still taken after the refusals.
		assertEquals(1, san(good));
		assertTrue(get().contains("<LocURI>CONTACTS</LocURI>"));
	}

	/** One session of source as the PC runs it: {package 1, package 3, package 5}. */
	String[] session(String source, int alertCode, String changes) throws Exception {
		String p1 = get();
		// Package 2 holds statuses for the header and the phone's alert, then the PC's own alert
		// for the source with next anchor "N" plus the source name.
		assertEquals(1, put(msg(status("SyncHdr", 200) + status("Alert", 200) + alert(alertCode, source, "N" + source))));
		String p3 = get();
		assertTrue(p3, p3.contains("<Final/>"));
		assertEquals(1, put(msg(status("SyncHdr", 200) + sync(source, changes))));
		String p5 = get();
		assertTrue(p5, p5.contains("<Final/>"));
		// Acknowledges package 5, and the reply code must be 1.
		assertEquals(1, put(msg(status("SyncHdr", 200))));
		return new String[] { p1, p3, p5 };
	}

	/**
	 * The length written counts the type header and the data together. A null type sends no header
	 * at all. Any reply body is read fully and decoded as UTF-8, and code keeps the status.
	 */
	String req(char op, String type, byte[] data) throws Exception {
		byte[] head = type == null ? new byte[0] : (type + "\0").getBytes();
		out.writeByte(op);
		out.writeInt(head.length + data.length);
		out.write(head);
		out.write(data);
		out.flush();
		code = in.readInt();
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, "UTF-8");
	}

	String get() throws Exception {
		return req('G', null, new byte[0]);
	}

	/**
	 * Returns only the status code; the reply body is discarded.
	 */
	int put(String xml) throws Exception {
		req('P', SYNCML, xml.getBytes("UTF-8"));
		return code;
	}

	int san(byte[] san) throws Exception {
		req('P', SAN, san);
		return code;
	}

	/** The put callback called as the native server does, for the exception it throws. */
	CodedException direct(String xml) throws Exception {
		try {
			serverPut(xml);
		} catch (InvocationTargetException e) {
			return (CodedException) e.getCause();
		}
		// Reaching this line means the callback accepted the XML without throwing.
		fail("no exception for " + xml);
		return null;
	}

	void serverPut(String xml) throws Exception {
		// setAccessible lets the test call the callback whatever its declared access.
		Method put = ObexHelper.class.getDeclaredMethod("onSyncMLServerPut", String.class, byte[].class);
		put.setAccessible(true);
		put.invoke(helper(), SYNCML, xml.getBytes());
	}

	Object helper() throws Exception {
		Field f = ObexService.class.getDeclaredField("mObexServerThread");
		f.setAccessible(true);
		// Reads the server-thread field of the ObexService instance the host started. It is null
		// if the service is not running.
		return f.get(host.services.get(ObexService.class.getName()).get());
	}

	/** Digest, version and session id (23 bytes), server ID "PC", sync count, then the syncs. */
	static byte[] san(int count, String... uris) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[23], 0, 23);
		b.write(2);
		b.write('P');
		b.write('C');
		// Shifts the count into the high four bits, so 2 becomes 0x20. A count of 16 or more loses
		// bits, because write() keeps only the low eight.
		b.write(count << 4);
		for (String uri : uris) {
			// Each sync gets a fixed five-byte lead whose last byte is the URI length, then the
			// URI's bytes. A URI longer than 255 characters would not fit that byte.
			b.write(new byte[] { 0x60, 0, 0, 7, (byte) uri.length() }, 0, 5);
			b.write(uri.getBytes(), 0, uri.length());
		}
		return b.toByteArray();
	}

	String msg(String body) {
		// Every message built here is final. Callers strip <Final/> with replace() when a package
		// must continue.
		return "<SyncML><SyncHdr><VerDTD>1.2</VerDTD><SessionID>1</SessionID><MsgID>" + (++msgId)
				+ "</MsgID><Target><LocURI>phone</LocURI></Target><Source><LocURI>PC</LocURI></Source></SyncHdr>"
				+ "<SyncBody>" + body + "<Final/></SyncBody></SyncML>";
	}

	static String status(String cmd, int code) {
		// Every status carries the same fixed CmdID, MsgRef and CmdRef; only the command name and
		// the code vary.
		return "<Status><CmdID>1</CmdID><MsgRef>1</MsgRef><CmdRef>0</CmdRef><Cmd>" + cmd + "</Cmd><Data>" + code
				+ "</Data></Status>";
	}

	static String alert(int code, String source, String next) {
		return "<Alert><CmdID>3</CmdID><Data>" + code + "</Data><Item><Target><LocURI>" + source
				+ "</LocURI></Target><Source><LocURI>pc</LocURI></Source><Meta><Anchor xmlns=\"syncml:metinf\">"
				+ "<Last>0</Last><Next>" + next + "</Next></Anchor></Meta></Item></Alert>";
	}

	static String sync(String source, String cmds) {
		return "<Sync><CmdID>4</CmdID><Target><LocURI>" + source + "</LocURI></Target><Source><LocURI>pc</LocURI>"
				+ "</Source>" + cmds + "</Sync>";
	}

	static String item(String side, String key, String format, String data) {
		// Format meta is added only for a non-null format and Data only for non-null data, so
		// Delete items go without data.
		return "<Item><" + side + "><LocURI>" + key + "</LocURI></" + side + ">"
				+ (format == null ? "" : "<Meta><Format xmlns=\"syncml:metinf\">" + format + "</Format></Meta>")
				+ (data == null ? "" : "<Data>" + data + "</Data>") + "</Item>";
	}

	static String vcard(String n) {
		// Lines end in CRLF. n is the raw N value, family then given, so Doe;Cy is read back as Cy
		// Doe.
		return "BEGIN:VCARD\r\nVERSION:2.1\r\nN:" + n + "\r\nTEL;CELL:555\r\nEND:VCARD\r\n";
	}

	static String vcal(String summary) {
		// The start and end are fixed UTC times one hour apart.
		return "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:" + summary
				+ "\r\nDTSTART:20240102T120000Z\r\nDTEND:20240102T130000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
	}

	static long next(String p1) {
		return next(p1, "Next");
	}

	static long next(String p1, String anchor) {
		// Takes the first numeric anchor with that tag. A non-numeric anchor such as NContacts
		// does not match, so the echoed PC anchor is skipped.
		Matcher m = Pattern.compile("<" + anchor + ">(\\d+)</" + anchor + ">").matcher(p1);
		assertTrue(p1, m.find());
		return Long.parseLong(m.group(1));
	}

	/** The local id package 5 maps the server key to. */
	static long mapped(String p5, String key) {
		// Captures the numeric phone id in the Source that follows the Target holding key,
		// allowing whitespace between tags.
		Matcher m = Pattern.compile("<LocURI>" + key + "</LocURI>\\s*</Target>\\s*<Source>\\s*<LocURI>(\\d+)<")
				.matcher(p5);
		assertTrue(p5, m.find());
		return Long.parseLong(m.group(1));
	}

	long contact(String first, String last) {
		ContentValues v = new ContentValues();
		v.put("account_type", "com.htc.android.pcsc");
		v.put("display_name", first + " " + last);
		// The raw contact is inserted first, then its name row linked by raw_contact_id, with
		// data2 holding the given name and data3 the family name.
		long id = Long.parseLong(cr.insert(RAW, v).getLastPathSegment());
		v = new ContentValues();
		v.put("raw_contact_id", id);
		v.put("mimetype", NAME);
		v.put("data2", first);
		v.put("data3", last);
		cr.insert(DATA, v);
		return id;
	}

	long event(String title) {
		ContentValues v = new ContentValues();
		v.put("calendar_id", 1);
		v.put("title", title);
		// The start and end are epoch milliseconds 3,600,000 apart, one hour.
		v.put("dtstart", 1704196800000L);
		v.put("dtend", 1704200400000L);
		return Long.parseLong(cr.insert(EVENTS, v).getLastPathSegment());
	}

	static Uri at(Uri uri, long id) {
		return ContentUris.withAppendedId(uri, id);
	}

	String value(Uri uri, long id, String column) {
		try (Cursor c = cr.query(at(uri, id), new String[] { column }, null, null, null)) {
			assertTrue(c.moveToFirst());
			return c.getString(0);
		}
	}

	boolean exists(Uri uri, long id) {
		// An empty cursor means the row is gone.
		try (Cursor c = cr.query(at(uri, id), null, null, null, null)) {
			return c.moveToFirst();
		}
	}

	String name(long id) {
		// Reads the given name from the contact's name row and fails if there is none.
		try (Cursor c = cr.query(DATA, new String[] { "data2" }, "raw_contact_id=? AND mimetype=?",
				new String[] { String.valueOf(id), NAME }, null)) {
			assertTrue(c.moveToFirst());
			return c.getString(0);
		}
	}
}
