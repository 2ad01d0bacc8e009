/*
 * Adapts the device calendar to the SyncML engine by extending BaseSyncSrc and forwarding each
 * step to a CalendarManager built from the given Context. Adds, updates and deletes sent by the
 * server are logged item by item when debugging is on. They are then passed as whole lists to the
 * manager, and its per-item status vector is returned. The initial hooks fill the inherited all,
 * new, updated and deleted item arrays from the manager's lists, and getMappings returns the
 * manager's table.
 */
package com.htc.android.psclient.syncml;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.htc.android.psclient.calendar.CalendarManager;
import com.htc.android.psclient.common.PSCommon;
import com.htc.android.psclient.syncml.core.BaseSyncSrc;
import com.htc.android.psclient.syncml.core.SrcConfig;
import com.htc.android.psclient.syncml.core.SyncItem;
import com.htc.android.psclient.syncml.protocol.SyncMLDefs;
import com.htc.android.psclient.syncml.protocol.SyncStatus;
import com.htc.android.psclient.util.CodedException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class CalendarSyncSource extends BaseSyncSrc {
	private CalendarManager cm = null;
	private Handler mHandler;

	public CalendarSyncSource(SrcConfig srcConfig, Context context) {
		super(srcConfig);
		// One manager per source, and every list operation and hook below goes through it.
		cm = new CalendarManager(context);
	}

	public void startSync(int syncMode) throws CodedException {
		// set sync mode
		super.startSync(syncMode);
	}

	public void stopSync() throws CodedException {
		super.stopSync();
	}

	public Vector<SyncStatus> addSyncItemList(ArrayList<SyncItem> addlist) {
		for (int i = 0; i < addlist.size(); i++) {
			SyncItem item = addlist.get(i);
			if (PSCommon.debug)
				Log.i(null, "New item " + item.getItemKey() + " from server.");
		}

		// check if server is trying to update the items
		if ((mSyncMode == SyncMLDefs.PS_ALERT_CODE_REFRESH_FROM_CLIENT || mSyncMode == SyncMLDefs.PS_ALERT_CODE_ONE_WAY_FROM_CLIENT)) {
			// In the one-way modes this only writes a debug log entry; the list is still applied
			// below.
			if (PSCommon.debug)
				Log.e(null, "Server is trying to update items for a one way sync! (syncMode: " + mSyncMode + ")");
		}

		// The second argument is passed as 0 on every add, and the manager's statuses are returned
		// as they are.
		return cm.addEvent(addlist, 0);
	}

	public Vector<SyncStatus> updateSyncItemList(ArrayList<SyncItem> updlist) {
		for (int i = 0; i < updlist.size(); i++) {
			SyncItem item = updlist.get(i);
			if (PSCommon.debug)
				Log.i(null, "Updated item " + item.getItemKey()+ " from server.");
		}

		// check if server is trying to update the items
		if ((mSyncMode == SyncMLDefs.PS_ALERT_CODE_REFRESH_FROM_CLIENT || mSyncMode == SyncMLDefs.PS_ALERT_CODE_ONE_WAY_FROM_CLIENT)) {
			// As with adds, the one-way check only logs and does not stop the update.
			if (PSCommon.debug)
				Log.e(null, "Server is trying to update items for a one way sync! (syncMode: " + mSyncMode + ")");
		}

		return cm.updateEvent(updlist);
	}

	public Vector<SyncStatus> deleteSyncItemList(ArrayList<SyncItem> dellist) {
		for (int i = 0; i < dellist.size(); i++) {
			SyncItem item = dellist.get(i);
			if (PSCommon.debug)
				Log.i(null, "Delete from server for item " + item.getItemKey());
		}

		// check if server is trying to delete the items
		if ((mSyncMode == SyncMLDefs.PS_ALERT_CODE_REFRESH_FROM_CLIENT || mSyncMode == SyncMLDefs.PS_ALERT_CODE_ONE_WAY_FROM_CLIENT)) {
			// The deletes still go to the manager after this log entry.
			if (PSCommon.debug)
				Log.e(null, "Server is trying to delete items for a one way sync! (syncMode: " + mSyncMode + ")");
		}

		return cm.deleteEvent(dellist);
	}

	protected SyncItem getItemFromDB(SyncItem item) throws CodedException {
		// Builds a new SyncItem from the given one instead of reading the calendar again.
		return new SyncItem(item);
	}
	
	protected void initialAllItems() throws CodedException {
		// Each hook replaces the inherited array outright with the manager's current list.
		mAllItems = cm.getAllEventList();
	}

	protected void initialNewItems() throws CodedException {
		mNewItems = cm.getNewEventsList();
	}

	protected void initialUpdItems() throws CodedException {
		mUpdItems = cm.getUpdEventsList();
	}

	protected void initialDelItems() throws CodedException {
		mDelItems = cm.getDelEventsList();
	}

	public Hashtable getMappings()
	{
		return cm.getMappings();

	}	
}
