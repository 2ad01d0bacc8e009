/*
 * Adapts device contacts to the SyncML engine on top of BaseSyncSrc. Server adds, updates and
 * deletes are logged and handed as lists to a ContactManager, whose statuses are returned. New,
 * updated and deleted local items come from that manager's lists. The full item list works
 * differently: initialAllItems queries raw contacts itself and converts them to vCard SyncItems on
 * a background thread, so it returns before the array is filled. That thread shares the array and
 * the timing fields with this object and closes the cursor it was given.
 */
package com.htc.android.psclient.syncml;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.htc.android.psclient.common.PSCommon;
import com.htc.android.psclient.contact.Contact;
import com.htc.android.psclient.contact.ContactManager;
import com.htc.android.psclient.syncml.core.BaseSyncSrc;
import com.htc.android.psclient.syncml.core.SrcConfig;
import com.htc.android.psclient.syncml.core.SyncItem;
import com.htc.android.psclient.syncml.protocol.SyncMLDefs;
import com.htc.android.psclient.syncml.protocol.SyncStatus;
import com.htc.android.psclient.util.CodedException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class ContactSyncSource extends BaseSyncSrc {
	private String TAG = "ContactSyncSource";
	private ContactManager cm = null;
	private final String CONTACTS_ITEM_TYPE = "text/x-vcard";
	/**
	 * Timing values in milliseconds, read only by the debug log lines. generateItemTime is summed
	 * per contact by the fill thread.
	 */
	private long  initAllItemStart = 0;
	private long  initAllItemEnd = 0;
	private long  initAllItemTime = 0;
	private long  generateItemStart = 0;
	private long  generateItemEnd = 0;
	private long  generateItemTime = 0;

	/**
	 * Kept so initialAllItems and its fill thread can reach the ContentResolver.
	 */
	private Context pimSyncContext;
	
	public ContactSyncSource(SrcConfig srcConfig, Context context) {
		super(srcConfig);
		cm = new ContactManager(context);
	
		pimSyncContext = context;
		
		initAllItemStart = 0;
		initAllItemEnd = 0;
		initAllItemTime = 0;
		generateItemStart = 0;
		generateItemEnd = 0;
		generateItemTime = 0;
	}

	public Vector<SyncStatus> addSyncItemList(ArrayList<SyncItem> addlist) {
		for (int i = 0; i < addlist.size(); i++) {
			SyncItem item = addlist.get(i);
			if (PSCommon.debug)
				Log.i(null, "New item " + item.getItemKey() + " from server.");
		}

		// check if server is trying to add the items
		if ((mSyncMode == SyncMLDefs.PS_ALERT_CODE_REFRESH_FROM_CLIENT || mSyncMode == SyncMLDefs.PS_ALERT_CODE_ONE_WAY_FROM_CLIENT)) {
			// As in the other handlers, the one-way modes are only logged, and the list is still
			// passed on.
			if (PSCommon.debug)
				Log.e(null, "Server is trying to update items for a one way sync! (syncMode: " + mSyncMode + ")");
		}

		// The second argument is 0 on every add.
		return cm.addContact(addlist, 0);
	}

	public Vector<SyncStatus> updateSyncItemList(ArrayList<SyncItem> updlist) {
		for (int i = 0; i < updlist.size(); i++) {
			SyncItem item = updlist.get(i);
			if (PSCommon.debug)
				Log.i(null, "Updated item " + item.getItemKey() + " from server.");
		}

		// check if server is trying to update the items
		if ((mSyncMode == SyncMLDefs.PS_ALERT_CODE_REFRESH_FROM_CLIENT || mSyncMode == SyncMLDefs.PS_ALERT_CODE_ONE_WAY_FROM_CLIENT)) {
			if (PSCommon.debug)
				Log.e(null, "Server is trying to update items for a one way sync! (syncMode: " + mSyncMode + ")");
		}

		return cm.updateContact(updlist);
	}

	public Vector<SyncStatus> deleteSyncItemList(ArrayList<SyncItem> dellist) {
		for (int i = 0; i < dellist.size(); i++) {
			SyncItem item = dellist.get(i);
			if (PSCommon.debug)
				Log.i(TAG, "Delete from server for item " + item.getItemKey());
		}

		// check if server is trying to delete the items
		if ((mSyncMode == SyncMLDefs.PS_ALERT_CODE_REFRESH_FROM_CLIENT || mSyncMode == SyncMLDefs.PS_ALERT_CODE_ONE_WAY_FROM_CLIENT)) {
			if (PSCommon.debug)
				Log.e(null, "Server is trying to delete items for a one way sync! (syncMode: " + mSyncMode + ")");
		}

		return cm.deleteContact(dellist);
	}
	
	/**
	 * Only logs the server's status for an item and stores nothing.
	 */
	public void setSyncItemStatus(String itemKey, int status)  throws CodedException {
		if (PSCommon.debug)
			Log.i(null, "Status " + status + " for item " + itemKey + " from server.");
	}

	public void startSync(int syncMode) throws CodedException {
		// set sync mode
		super.startSync(syncMode);
	}

	public void stopSync() throws CodedException {
		super.stopSync();
	}

	protected void initialAllItems() {
		// Selects raw contacts that are not flagged deleted and that belong to the given account
		// type.
		String where = "deleted=? AND account_type=?"; 
		String[] selectionArgs = new String[] {"0", "com.htc.android.pcsc"};
		
		initAllItemStart = System.currentTimeMillis();
		final Cursor peopleCur = pimSyncContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, where, selectionArgs, null);
		initAllItemEnd = System.currentTimeMillis();
	
		initAllItemTime = initAllItemEnd - initAllItemStart;
		if(PSCommon.debug) {
			Log.w(TAG, "Time to query all phone type contacts = " + initAllItemTime);
		}
		// A null cursor, or one with no rows, leaves mAllItems null rather than an empty array.
		if(peopleCur == null)
		{
			mAllItems = null;
		}
		else
		{
			if(!peopleCur.moveToFirst())
			{
				// Closed here because no thread takes over an empty cursor.
				peopleCur.close();
				mAllItems = null;
			}
			else
			{
				mAllItems = null;
				// One slot per row. For example, 3 rows give slots 0 to 2, and each stays null
				// until the thread fills it in cursor order.
				mAllItems = new SyncItem[peopleCur.getCount()];
				// the thread fills this session's list even if stopSync lets it go
				final SyncItem[] allItems = mAllItems;
				
				// Once started, the thread owns the cursor, so this method must not move or close
				// it afterwards.
				Thread th = new Thread() 
				{
					public void run() 
					{
						try 
						{
							// scan and convert all contacts to SyncItem
							for(int i = 0; i < peopleCur.getCount(); i++)
							{
								generateItemStart = System.currentTimeMillis();
								// Contact reads the cursor's current row, and the moveToNext at
								// the end of each pass is what advances to the next contact.
								Contact aContact = new Contact(peopleCur, pimSyncContext.getContentResolver());
								
								SyncItem item = new SyncItem(Integer.toString(aContact.getId()));
								item.setItemType(CONTACTS_ITEM_TYPE);
								item.setItemContent(aContact.getContent().getBytes());
								// set last: a non-null slot is taken as filled by getNextStoreItem
								synchronized (allItems) {
									allItems[i] = item;
								}
								generateItemEnd = System.currentTimeMillis();
								// Adds each contact's conversion time to the running total that
								// the debug log reports.
								generateItemTime += (generateItemEnd - generateItemStart);
								peopleCur.moveToNext();
							}
							if(PSCommon.debug) {
								Log.w(TAG, "Time to generate all contacts = " + generateItemTime);
							}
						} 
						finally
						{
							// Runs even if a conversion throws, so the cursor is released, and any
							// remaining slots then stay null.
							if(peopleCur != null && peopleCur.isClosed() == false)
							{
								peopleCur.close();
							}
						}
					}
				}; // End Thread 
				th.start();			
			}
		}		
	}

	protected void initialNewItems() {
		// Unlike initialAllItems, these hooks fill their arrays synchronously from the manager.
		mNewItems = cm.getNewContactsList();
	}

	protected void initialUpdItems() {
		mUpdItems = cm.getUpdContactsList();
	}

	protected void initialDelItems() {
		mDelItems = cm.getDelContactsList();
	}
	
	protected SyncItem getItemFromDB(SyncItem item) {
		// Returns a new SyncItem built from the given one, with no contacts query.
		return new SyncItem(item);
	}

	public Hashtable getMappings()
	{
		return cm.getMappings();

	}
}
