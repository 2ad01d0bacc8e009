/*
 * Tests contact sync against the registered contacts provider. vCards from the PC go through
 * addSyncItemList, updateSyncItemList and deleteSyncItemList on ContactSyncSource. The results are
 * checked as data rows, raw display names, photo bytes and the mapping from raw contact id to PC
 * key. Outgoing cards come from startSync and the getNext calls, and are compared by parsing both
 * sides into Contact objects. Phone-side changes for a fast sync are made directly through the
 * ContentResolver, after a first listing has cleared the change flags. One test drives VCardParser
 * and VDataBuilder alone to fix the parsing rules.
 */
package com.htc.android.psclient.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.htc.android.psclient.config.ContactSrcConfig;
import com.htc.android.psclient.pim.PropertyNode;
import com.htc.android.psclient.pim.VDataBuilder;
import com.htc.android.psclient.pim.vcard.VCardParser;
import com.htc.android.psclient.syncml.ContactSyncSource;
import com.htc.android.psclient.syncml.core.SyncItem;
import com.htc.android.psclient.syncml.protocol.SyncMLCmd;
import com.htc.android.psclient.syncml.protocol.SyncMLDefs;
import com.htc.android.psclient.syncml.protocol.SyncStatus;
import com.htc.android.psclient.util.MultiStr;

import host.PhoneProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Contacts sync jobs through ContactSyncSource and ContactManager on the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {
	private Context ctx;
	private ContentResolver cr;
	/**
	 * Rebuilt in setUp; the fast-sync test builds a second source instead of reusing this one.
	 */
	private ContactSyncSource src;

	@Before
	public void setUp() {
		PhoneProvider.registerAll();
		ctx = RuntimeEnvironment.getApplication();
		cr = ctx.getContentResolver();
		src = new ContactSyncSource(new ContactSrcConfig(ctx), ctx);
	}

	/** A full card from the PC is stored, read back by a slow sync, replaced and deleted. */
	@Test
	public void pcCardAddedReadBackReplacedDeleted() throws Exception {
		// Group ids are kept so the expected group_membership rows can name them.
		String friends = group("Friends"), work = group("Work");
		// Arbitrary bytes. Their base64 text is split after 60 characters into two folded lines,
		// each led by a space and ended by a blank line.
		byte[] photo = new byte[80];
		for (int i = 0; i < photo.length; i++)
			photo[i] = (byte) (0xD8 + i * 7);
		String b64 = Base64.encodeBase64String(photo);
		// The TEL lines cover every phone type the source maps. X-CATEGORIES names the two groups
		// created above.
		String card = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;John;;;\r\n"
				+ "TEL;HOME:111\r\nTEL;HOME:112\r\nTEL;WORK:211\r\nTEL;WORK:212\r\nTEL;CELL:311\r\nTEL;CELL:312\r\n"
				+ "TEL;HOME;FAX:411\r\nTEL;HOME;FAX:412\r\nTEL;WORK;FAX:511\r\nTEL;PAGER:611\r\nTEL;X-OTHER:711\r\n"
				+ "EMAIL;INTERNET;X-SYNCMLREF1:a@x.org\r\nEMAIL;INTERNET;X-SYNCMLREF2:b@x.org\r\n"
				+ "ADR;HOME:;;1 Main St;Springfield;IL;62701;US\r\nADR;WORK:;;2 Side Rd;Shelbyville;IL;62565;US\r\n"
				+ "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Caf=C3=A9 1=0D=0ALine 2\r\nBDAY:19900503\r\n"
				+ "X-CATEGORIES:Friends,Work\r\nORG:Acme\r\nTITLE:Boss\r\nX-IM:jd@im\r\n"
				+ "PHOTO;ENCODING=BASE64;TYPE=JPEG:\r\n " + b64.substring(0, 60) + "\r\n " + b64.substring(60) + "\r\n\r\n"
				+ "END:VCARD\r\n";
		Vector<SyncStatus> st = src.addSyncItemList(items("Add", "pc-1", card));
		assertEquals(200, st.get(0).getCmdStatus());
		assertEquals("pc-1", st.get(0).getSourceRef());
		// The map is keyed by raw contact id and holds the PC key as its value.
		Hashtable<?, ?> map = src.getMappings();
		assertEquals(1, map.size());
		String id = (String) map.keySet().iterator().next();
		assertEquals("pc-1", map.get(id));
		// Phone types must map as HOME 1, CELL 2, WORK 3, WORK FAX 4, HOME FAX 5, PAGER 6, X-OTHER
		// 7. The name row holds display, given and family name. The note is decoded with CRLF
		// turned into a single newline. The photo row shows no text because its bytes sit in
		// data15, outside data1..10.
		assertEquals("[contact_event:1990-05-03,3, email_v2:a@x.org, email_v2:b@x.org, group_membership:" + friends
				+ ", group_membership:" + work + ", im:jd@im,3, name:John Doe,John,Doe, note:Café 1\nLine 2, organization:Acme,1,Boss, phone_v2:111,1, "
				+ "phone_v2:112,1, phone_v2:211,3, phone_v2:212,3, phone_v2:311,2, phone_v2:312,2, phone_v2:411,5, "
				+ "phone_v2:412,5, phone_v2:511,4, phone_v2:611,6, phone_v2:711,7, photo:, "
				+ "postal-address_v2:1,1 Main St,Springfield,IL,62701,US, "
				+ "postal-address_v2:2,2 Side Rd,Shelbyville,IL,62565,US]", rows(id));
		assertArrayEquals(photo, blob(id));
		// The raw contact's display name is given name then family name.
		assertEquals("John Doe", rawName(id));

		// slow sync: the stored contact goes out as a vCard carrying the same values
		src.startSync(SyncMLDefs.PS_ALERT_CODE_SLOW);
		// One stored contact gives exactly one item, then null.
		SyncItem out = src.getNextStoreItem();
		assertNull(src.getNextStoreItem());
		src.stopSync();
		assertEquals(id, out.getItemKey());
		// sum compares every field, so the outgoing card must carry the same values even if its
		// text differs.
		assertEquals(sum(new Contact(card)), sum(new Contact(new String(out.getItemContent()))));

		// This card has only N and TEL and no VERSION line. Every other data row must go, so a
		// Replace overwrites the contact rather than merging.
		st = src.updateSyncItemList(items("Replace", id, "BEGIN:VCARD\r\nN:Roe;Jane\r\nTEL;CELL:999\r\nEND:VCARD"));
		assertEquals(200, st.get(0).getCmdStatus());
		assertEquals(id, st.get(0).getTargetRef());
		assertEquals("[name:Jane Roe,Jane,Roe, phone_v2:999,2]", rows(id));
		assertEquals("Jane Roe", rawName(id));

		st = src.deleteSyncItemList(items("Delete", id, null));
		assertEquals(200, st.get(0).getCmdStatus());
		// Both the data rows and the raw contact itself must be gone.
		assertEquals("[]", rows(id));
		assertNull(rawName(id));
	}

	/**
	 * A card without BEGIN/END or with broken quoted-printable gets 400 and is not stored; the
	 * others, over two batches, are stored and mapped to their own keys.
	 */
	@Test
	public void badCardsReportedNotStored() throws Exception {
		ArrayList<SyncItem> add = new ArrayList<SyncItem>();
		// Seven valid cards named K0 to K6; two of them are swapped for bad ones just below.
		for (int i = 0; i < 7; i++)
			add.addAll(items("Add", "pc-" + i, "BEGIN:VCARD\r\nN:Doe;K" + i + "\r\nEND:VCARD"));
		// Card 1 lacks BEGIN and END, and card 5 has quoted-printable that cannot be decoded.
		add.set(1, items("Add", "pc-1", "N:Doe;John\r\nTEL;HOME:1").get(0));
		add.set(5, items("Add", "pc-5", "BEGIN:VCARD\r\nNOTE;ENCODING=QUOTED-PRINTABLE:a=ZZ\r\nEND:VCARD").get(0));
		String codes = "";
		for (SyncStatus st : src.addSyncItemList(add))
			codes += st.getCmdStatus() + " ";
		// Only the two bad cards get 400; the others in the same batches are still stored.
		assertEquals("200 400 200 200 200 400 200 ", codes);
		Hashtable<?, ?> map = src.getMappings();
		assertEquals(5, map.size());
		assertEquals(5, count(RawContacts.CONTENT_URI));
		for (Object id : map.keySet())
			assertEquals("K" + ((String) map.get(id)).substring(3) + " Doe", rawName((String) id));

		String id = key(map, "pc-0");
		// A Replace with undecodable quoted-printable gets 400 and leaves the old rows untouched.
		Vector<SyncStatus> st = src.updateSyncItemList(items("Replace", id, "BEGIN:VCARD\r\nN;ENCODING=QUOTED-PRINTABLE:R=F\r\nEND:VCARD"));
		assertEquals(400, st.get(0).getCmdStatus());
		assertEquals("[name:K0 Doe,K0,Doe]", rows(id));
	}

	/** An EMAIL is stored once whatever its types: none, INTERNET alone, or two others. */
	@Test
	public void emailStoredOnceWhateverItsTypes() throws Exception {
		src.addSyncItemList(items("Add", "pc-1", "BEGIN:VCARD\r\nN:Doe;Jo\r\nEMAIL:a@x\r\nEMAIL;INTERNET:b@x\r\n"
				+ "EMAIL;HOME;WORK:c@x\r\nEND:VCARD"));
		String id = key(src.getMappings(), "pc-1");
		// Each EMAIL gives exactly one row, whether it has no type, INTERNET alone, or two other
		// types.
		assertEquals("[email_v2:a@x, email_v2:b@x, email_v2:c@x, name:Jo Doe,Jo,Doe]", rows(id));
	}

	/** Folded lines, both TYPE forms, QP soft breaks and charset, 3.0 group prefix and base64. */
	@Test
	public void parserRules() throws Exception {
		VDataBuilder b = new VDataBuilder();
		// The N value is folded, and its second line starts with a space that the parser must
		// drop, joining it into Doe;John;;;.
		new VCardParser().parse("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;Jo\r\n hn;;;\r\nTEL;TYPE=home,CELL:1\r\n"
				+ "TEL;WORK;FAX:2\r\nitem1.EMAIL;TYPE=\"INTERNET,pref\":x@y\r\n"
				+ "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:caf=C3=A9 =\r\nau lait\r\n"
				+ "ADR;TYPE=WORK:;;St;City;;1;NL\r\nPHOTO;ENCODING=b;TYPE=JPEG:AA\r\n  BB\r\nEND:VCARD\r\n", b);
		StringBuilder s = new StringBuilder();
		// Prints each property's name, its TYPE list and its value.
		for (PropertyNode p : b.vNodeList.get(0).propList)
			s.append(p.propName).append(p.paraMap_TYPE).append('=').append(p.propValue).append('\n');
		// TYPE values are upper-cased and split whether written bare or in quotes, and the item1.
		// group prefix is dropped. The QP soft break joins the two NOTE lines into one decoded
		// value. The folded PHOTO value joins to AABB and stays as base64 text.
		assertEquals("VERSION[]=3.0\nN[]=Doe;John;;;\nTEL[HOME, CELL]=1\nTEL[WORK, FAX]=2\nEMAIL[INTERNET, PREF]=x@y\n"
				+ "NOTE[]=café au lait\nADR[WORK]=St;City;;1;NL\nPHOTO[JPEG]=AABB\n", s.toString());
	}

	/** Phone-side changes come out as new, updated and deleted items of a fast sync, once. */
	@Test
	public void phoneChangesListedByFastSync() throws Exception {
		ArrayList<SyncItem> add = items("Add", "pc-1", "BEGIN:VCARD\r\nN:Doe;John\r\nTEL;HOME:1\r\nEND:VCARD");
		add.addAll(items("Add", "pc-2", "BEGIN:VCARD\r\nN:Roe;Jane\r\nEND:VCARD"));
		src.addSyncItemList(add);
		Hashtable<?, ?> map = src.getMappings();
		String john = key(map, "pc-1"), jane = key(map, "pc-2");
		new ContactManager(ctx).getNewContactsList(); // a first fast sync collects and clears the flags

		// Only the contact under the first account type may be listed as new; the second account's
		// contact must not.
		String mine = insertContact("com.htc.android.pcsc", "Max");
		insertContact("com.google", "Other");
		ContentValues v = new ContentValues();
		v.put(Phone.NUMBER, "42");
		// Changes John's phone number, which came from a HOME TEL.
		cr.update(Data.CONTENT_URI, v, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[] {john, Phone.CONTENT_ITEM_TYPE});
		cr.delete(Uri.withAppendedPath(RawContacts.CONTENT_URI, jane), null, null);

		// A new source is built for the fast sync, so nothing carries over from src.
		ContactSyncSource fast = new ContactSyncSource(new ContactSrcConfig(ctx), ctx);
		fast.startSync(SyncMLDefs.PS_ALERT_CODE_FAST);
		SyncItem n = fast.getNextNewStoreItem(), u = fast.getNextUpdatedStoreItem(), d = fast.getNextDeletedStoreItem();
		// The new item must have state N and the inserted raw contact id as its key.
		assertEquals(mine + " N Max", n.getItemKey() + " " + n.getItemState() + " " + new Contact(new String(n.getItemContent())).name);
		assertEquals("[42]", new Contact(new String(u.getItemContent())).homePhone.toString());
		assertEquals(john + jane, u.getItemKey() + d.getItemKey());
		assertNull(fast.getNextNewStoreItem());
		assertNull(fast.getNextUpdatedStoreItem());
		assertNull(fast.getNextDeletedStoreItem());
		// A fresh listing returns null, so the fast sync must have cleared the flags.
		assertNull(new ContactManager(ctx).getNewContactsList());
	}

	/**
	 * The item state is the command's first letter, so A, R or D. The list is mutable so callers
	 * can add items to it.
	 */
	private static ArrayList<SyncItem> items(String cmd, String key, String card) {
		SyncItem item = new SyncItem(key, new SyncMLCmd(cmd, "4", "text/x-vcard"), cmd.charAt(0), null,
				card == null ? null : card.getBytes());
		item.setMessageRef(new MultiStr("2"));
		return new ArrayList<SyncItem>(Arrays.asList(item));
	}

	private String group(String title) {
		ContentValues v = new ContentValues();
		v.put(Groups.TITLE, title);
		// The group id is the last path segment of the URI returned by insert.
		return cr.insert(Groups.CONTENT_URI, v).getLastPathSegment();
	}

	/**
	 * Inserts a raw contact under the given account type with only a given-name row, and returns
	 * the raw contact id.
	 */
	private String insertContact(String accountType, String given) {
		ContentValues v = new ContentValues();
		v.put(RawContacts.ACCOUNT_TYPE, accountType);
		String id = cr.insert(RawContacts.CONTENT_URI, v).getLastPathSegment();
		v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, id);
		v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.GIVEN_NAME, given);
		cr.insert(Data.CONTENT_URI, v);
		return id;
	}

	/**
	 * Reverse lookup from PC key to raw contact id. It returns the first match, or null when no
	 * entry has that value.
	 */
	private static String key(Hashtable<?, ?> map, String guid) {
		for (Object k : map.keySet())
			if (guid.equals(map.get(k)))
				return (String) k;
		return null;
	}

	/** Each data row as "mimetype:data1..data10" without the null columns, sorted. */
	private String rows(String id) {
		ArrayList<String> rows = new ArrayList<String>();
		Cursor c = cr.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?", new String[] {id}, null);
		while (c.moveToNext()) {
			String mime = c.getString(c.getColumnIndex(Data.MIMETYPE));
			// Keeps only the MIME type after the last slash, such as phone_v2. A comma goes only
			// between values, never right after the colon. Sorting makes the result independent of
			// row order.
			StringBuilder s = new StringBuilder(mime.substring(mime.lastIndexOf('/') + 1)).append(':');
			for (int i = 1; i <= 10; i++) {
				String d = c.getString(c.getColumnIndex("data" + i));
				if (d != null)
					s.append(s.charAt(s.length() - 1) == ':' ? "" : ",").append(d);
			}
			rows.add(s.toString());
		}
		c.close();
		Collections.sort(rows);
		return rows.toString();
	}

	/**
	 * Returns the first data15 blob of the contact; the caller expects such a row to exist.
	 */
	private byte[] blob(String id) {
		Cursor c = cr.query(Data.CONTENT_URI, new String[] {"data15"}, "raw_contact_id=? AND data15 IS NOT NULL",
				new String[] {id}, null);
		c.moveToFirst();
		byte[] b = c.getBlob(0);
		c.close();
		return b;
	}

	private String rawName(String id) {
		Cursor c = cr.query(Uri.withAppendedPath(RawContacts.CONTENT_URI, id), new String[] {"display_name"}, null, null, null);
		// Gives null when the raw contact row no longer exists, as after a Delete.
		String name = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return name;
	}

	private int count(Uri uri) {
		Cursor c = cr.query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static String sum(Contact c) {
		// Bars separate the two addresses and the notes. The photo is compared by content through
		// Arrays.toString.
		return c.name + c.homePhone + c.workPhone + c.mobilePhone + c.homeFax + c.workFax + c.pagerNumber
				+ c.otherPhone + c.email + c.homeAddress + "|" + c.workAddress + "|" + c.notes + "|" + c.Birthday
				+ c.categories + c.company + c.title + c.IM + Arrays.toString(c.getPhotoRaw());
	}
}
