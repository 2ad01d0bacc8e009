/*
 * Applies incoming contact changes from a sync session and returns one SyncStatus per item, in
 * input order. Each write method reads the vCard into a Contact, turns it into provider operations
 * and commits them through commit. A separate pending vector marks which statuses a failed batch
 * may overwrite. For new items, each insert batch writes the server key into the tracking row of
 * the new raw contact. readMappings then collects those keys once all batches are done and resets
 * the rows, so getMappings means something only right after addContact.
 */
package com.htc.android.psclient.contact;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.htc.android.psclient.common.PSCommon;
import com.htc.android.psclient.pim.vcard.VCardException;
import com.htc.android.psclient.syncml.core.SyncItem;
import com.htc.android.psclient.syncml.protocol.SyncMLCmd;
import com.htc.android.psclient.syncml.protocol.SyncStatus;
import com.htc.android.psclient.util.SyncTrackManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Writes SyncML items into the contacts provider as raw contacts of the com.htc.android.pcsc
 * account with their data rows, and collects the local changes through SyncTrackManager. The add,
 * update and delete methods commit in batches of batchAmount items, as CalendarManager does; a
 * failed batch turns the statuses of its items into 500. An item whose vCard cannot be read gets
 * 400 and is not written.
 */
public class ContactManager {
	private String TAG = "ContactManager";

	private final String SYNC_TYPE_CONTACT = "Contact";
	/**
	 * A category of this name stands for the starred flag, as Contact reads it.
	 */
	private final String FAVORITE = "HTC Favorite";
	private final Uri trackingTableUri = Uri.parse("content://com.android.contacts/pcscTracking");

	/**
	 * Items per applyBatch call: with 12 items, commits run after items 5, 10 and 12.
	 */
	private int batchAmount = 5;

	private Context pimSyncContext;
	private ContentResolver cResolver;
	private SyncTrackManager trackManager;

	/**
	 * Local raw contact _id to server key, from the most recent addContact.
	 */
	private Hashtable<String, String> mMappings = new Hashtable<String, String>();

	public ContactManager(Context in_pimSyncContext) {
		pimSyncContext = in_pimSyncContext;
		cResolver = pimSyncContext.getContentResolver();
		trackManager = new SyncTrackManager(SYNC_TYPE_CONTACT, pimSyncContext);
	}

	public SyncItem[] getNewContactsList() {
		return trackManager.getNewItemsList();
	}

	public SyncItem[] getUpdContactsList() {
		return trackManager.getUpdItemsList();
	}

	public SyncItem[] getDelContactsList() {
		return trackManager.getDelItemsList();
	}

	/**
	 * Inserts each item as a raw contact plus its data rows, and records the item key in the
	 * tracking row of the new raw contact; afterwards the mappings are read from the tracking table.
	 */
	public Vector<SyncStatus> addContact(ArrayList<SyncItem> addlist, int key) {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		Vector<SyncStatus> statusList = new Vector<SyncStatus>();
		Vector<SyncStatus> pending = new Vector<SyncStatus>();
		// Groups are read once per call and shared by all items.
		ArrayList<Contact.CategoryItem> groups = getGroups();
		// Cleared at the start of every write method, so update and delete leave getMappings
		// empty.
		mMappings.clear();

		int listSize = addlist.size();
		for (int i = 0; i < listSize; i++) {
			SyncItem item = addlist.get(i);
			// Starts as success; only a bad vCard (400) or a failed batch (500) changes it.
			SyncStatus ret = newStatus(item, true);
			statusList.addElement(ret);

			Contact contact = null;
			ArrayList<ContentValues> rows = null;
			try {
				contact = readContact(item);
				rows = getDataRows(contact, groups);
			} catch (Exception e) {
				Log.e(TAG, "Bad vCard in item " + item.getItemKey() + ": " + e);
			}
			// A rejected item adds no operations and is not pending, so a later batch failure
			// leaves its 400 alone. It still counts toward the batch boundary.
			if (rows == null) {
				ret.setCmdStatus(400);
			} else {
				// Index of this raw contact's insert within the pending batch; valid because the
				// list is cleared after each applyBatch.
				int rawContactOpIndex = operationList.size();
				// STARRED is set to 1 exactly when the categories hold the favorite name.
				operationList.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
						.withValues(contact.getRawContactCV())
						.withValue(RawContacts.STARRED, contact.categories.contains(FAVORITE) ? 1 : 0)
						.build());
				for (ContentValues cv : rows) {
					operationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValues(cv)
							.withValueBackReference(Data.RAW_CONTACT_ID, rawContactOpIndex)
							.build());
				}
				// the tracking row whose _id is the new raw contact id gets the server key
				ContentValues values = new ContentValues();
				// An item key equal to the "null" marker would be skipped by readMappings.
				values.put("_guid", item.getItemKey());
				// The selection argument slot starts empty. The back reference fills argument 0
				// with the id returned by the raw contact insert, so the update hits the tracking
				// row with that _id.
				operationList.add(ContentProviderOperation.newUpdate(trackingTableUri)
						.withSelection("_id=?", new String[1])
						.withSelectionBackReference(0, rawContactOpIndex)
						.withValues(values)
						.build());
				pending.addElement(ret);
			}
			// Commits on every batchAmount-th item and on the last one, whether or not that item
			// was rejected.
			if ((((i + 1) % batchAmount) == 0) || (i == listSize - 1))
				commit(operationList, pending);
		}

		// Runs once, after the last commit, so every key written during this call is in the table.
		readMappings();
		return statusList;
	}

	/**
	 * The item key is the raw contact _id. Its raw contact row is updated and all its data rows are
	 * replaced by the ones of the item.
	 */
	public Vector<SyncStatus> updateContact(ArrayList<SyncItem> updlist) {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		Vector<SyncStatus> statusList = new Vector<SyncStatus>();
		Vector<SyncStatus> pending = new Vector<SyncStatus>();
		ArrayList<Contact.CategoryItem> groups = getGroups();
		mMappings.clear();

		int listSize = updlist.size();
		for (int i = 0; i < listSize; i++) {
			SyncItem item = updlist.get(i);
			// The key is used directly as the raw contact id, both in the URI and in the data
			// selection.
			String id = item.getItemKey();
			SyncStatus ret = newStatus(item, false);
			statusList.addElement(ret);

			Contact contact = null;
			ArrayList<ContentValues> rows = null;
			try {
				contact = readContact(item);
				rows = getDataRows(contact, groups);
			} catch (Exception e) {
				Log.e(TAG, "Bad vCard in item " + id + ": " + e);
			}
			if (rows == null) {
				ret.setCmdStatus(400);
			} else {
				operationList.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(RawContacts.CONTENT_URI, id))
						.withValues(contact.getRawContactCV())
						.withValue(RawContacts.STARRED, contact.categories.contains(FAVORITE) ? 1 : 0)
						.build());
				// The delete is queued before the inserts in the same batch. In the other order
				// the new rows would be removed along with the old ones.
				operationList.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
						.withSelection(Data.RAW_CONTACT_ID + "=?", new String[] {id})
						.build());
				for (ContentValues cv : rows) {
					// The raw contact id is already known here, so no back reference is needed.
					operationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValues(cv)
							.withValue(Data.RAW_CONTACT_ID, id)
							.build());
				}
				pending.addElement(ret);
			}
			if ((((i + 1) % batchAmount) == 0) || (i == listSize - 1))
				commit(operationList, pending);
		}
		return statusList;
	}

	/**
	 * The item key is the raw contact _id; each item becomes one delete operation.
	 */
	public Vector<SyncStatus> deleteContact(ArrayList<SyncItem> dellist) {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		Vector<SyncStatus> statusList = new Vector<SyncStatus>();
		Vector<SyncStatus> pending = new Vector<SyncStatus>();
		mMappings.clear();

		int listSize = dellist.size();
		for (int i = 0; i < listSize; i++) {
			SyncItem item = dellist.get(i);
			SyncStatus ret = newStatus(item, false);
			statusList.addElement(ret);
			// Deletes carry no content to reject, so only a failed batch changes their status.
			pending.addElement(ret);
			operationList.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(RawContacts.CONTENT_URI, item.getItemKey())).build());
			if ((((i + 1) % batchAmount) == 0) || (i == listSize - 1))
				commit(operationList, pending);
		}
		return statusList;
	}

	/**
	 * Filled only by addContact: local raw contact _id to server key.
	 */
	public Hashtable getMappings() {
		return mMappings;
	}

	/**
	 * Contact leaves a text without BEGIN:VCARD and END:VCARD unfilled, so that case is refused
	 * here.
	 */
	private Contact readContact(SyncItem item) throws VCardException {
		// The bytes are decoded in the platform default charset.
		String content = new String(item.getItemContent());
		// Both markers need only be present; their order is not checked.
		if (content.indexOf("BEGIN:VCARD") == -1 || content.lastIndexOf("END:VCARD") == -1)
			throw new VCardException(2, "BEGIN:VCARD or END:VCARD missing");
		return new Contact(content);
	}

	/**
	 * All data rows of the contact; categories without an existing group of that title are left
	 * out.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<ContentValues> getDataRows(Contact contact, ArrayList<Contact.CategoryItem> groups) {
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		// Null entries are skipped, so a field the contact lacks adds no row.
		ContentValues[] single = {contact.getNameCV(), contact.getNotesCV(), contact.getPhotoCV(),
				contact.getHomeAddressCV(), contact.getWorkAddressCV(), contact.getOtherAddressCV(),
				contact.getInstantMessageCV(), contact.getBirthdayCV(), contact.getAnniversaryCV(),
				contact.getOrganizationCV()};
		for (ContentValues cv : single) {
			if (cv != null)
				rows.add(cv);
		}
		// Null lists are skipped as well. This order sets the insert order of the data rows.
		List<ArrayList<ContentValues>> lists = Arrays.asList(contact.getHomePhoneCV(), contact.getWorkPhoneCV(),
				contact.getMobilePhoneCV(), contact.getOtherPhoneCV(), contact.getHomeFaxCV(), contact.getWorkFaxCV(),
				contact.getPagerCV(), contact.getEmailCV(), contact.getCategoryCV(groups));
		for (ArrayList<ContentValues> list : lists) {
			if (list != null)
				rows.addAll(list);
		}
		return rows;
	}

	/**
	 * The groups that are not marked deleted, for matching category names to group rows.
	 */
	private ArrayList<Contact.CategoryItem> getGroups() {
		ArrayList<Contact.CategoryItem> groups = new ArrayList<Contact.CategoryItem>();
		Cursor c = null;
		try {
			// On a query failure the list comes back empty or only partly filled.
			c = cResolver.query(Groups.CONTENT_URI, new String[] {Groups._ID, Groups.TITLE},
					Groups.DELETED + "=?", new String[] {"0"}, null);
			while (c != null && c.moveToNext()) {
				Contact.CategoryItem group = new Contact.CategoryItem();
				group.id = c.getInt(0);
				group.name = c.getString(1);
				groups.add(group);
			}
		} catch (Exception e) {
			if(PSCommon.debug) Log.e(TAG, "Error msg when fetch groups = " + e);
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		return groups;
	}

	private SyncStatus newStatus(SyncItem item, boolean isAdd) {
		SyncMLCmd cmd = item.getCommand();
		SyncStatus ret = new SyncStatus();
		ret.setCommand(cmd.getName());
		ret.setCommandRef(cmd.getCmdId());
		if (isAdd)
			ret.setSourceRef(item.getItemKey());
		else
			ret.setTargetRef(item.getItemKey());
		ret.setCmdStatus(SyncStatus.STATUS_SUCCESS);
		ret.setMessageRef(item.getMessageRef().toString());
		return ret;
	}

	/**
	 * An empty list skips applyBatch, so a batch made only of rejected items does nothing. Both
	 * lists are cleared whether the batch succeeded or failed, so a failure never spills into the
	 * next batch.
	 */
	private void commit(ArrayList<ContentProviderOperation> operationList, Vector<SyncStatus> pending) {
		try {
			if (operationList.size() > 0) {
				if(PSCommon.debug) Log.d(TAG, "applyBatch");
				cResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error msg when applying batch: " + e);
			for (SyncStatus status : pending)
				status.setCmdStatus(SyncStatus.STATUS_GENERIC_ERROR);
		}
		operationList.clear();
		pending.clear();
	}

	/**
	 * Reads the keys recorded by addContact, then resets every tracking row to the "null" marker so
	 * the next call only sees its own keys.
	 */
	private void readMappings() {
		Cursor c = null;
		try {
			// "null" is a stored string marker, not SQL NULL; rows holding it count as unmapped.
			c = cResolver.query(trackingTableUri, new String[] {"_id", "_guid"}, "_guid<>?", new String[] {"null"}, null);
			if (c != null && c.moveToFirst()) {
				do {
					mMappings.put(c.getString(0), c.getString(1));
				} while (c.moveToNext());
				ContentValues values = new ContentValues();
				values.put("_guid", "null");
				// The reset runs only when at least one mapped row was found, and then it rewrites
				// every tracking row.
				cResolver.update(trackingTableUri, values, null, null);
			}
		} catch (Exception e) {
			// Errors are logged only in debug mode, and any mappings read before the failure are
			// kept.
			if(PSCommon.debug) Log.e(TAG, "Error msg when fetch pcsc tracking table = " + e);
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
	}
}
