/*
 * Contract between the SyncML session and one data store. In BaseSyncSrc, startSync fills the
 * lists that the getNext* methods read and stopSync clears them. The add, update and delete calls
 * take the server's changes.
 */
package com.htc.android.psclient.syncml.core;

import com.htc.android.psclient.syncml.protocol.SyncStatus;
import com.htc.android.psclient.util.CodedException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * What the SyncML session asks of a sync source: its configuration, the local items to send for
 * the sync mode, the server's changes to apply, and the sync anchors.
 */
public interface SyncSrc {

	public String getName();

	public String getSrcUri();

	public String getSrcType();

	public String getSrcEncoding();

	public int getSrcSyncMode();

	/**
	 * Prepares the items that syncMode (an alert code) sends to the server.
	 */
	public void startSync(int syncMode) throws CodedException;

	public void stopSync() throws CodedException;

	/**
	 * Each returns null once its list is used up.
	 */
	public SyncItem getNextStoreItem() throws CodedException;

	public SyncItem getNextNewStoreItem() throws CodedException;

	public SyncItem getNextUpdatedStoreItem() throws CodedException;

	public SyncItem getNextDeletedStoreItem() throws CodedException;

	/**
	 * Each call takes a batch of the server's items and answers with a Vector of SyncStatus.
	 */
	public Vector<SyncStatus> addSyncItemList(ArrayList<SyncItem> addlist);

	public Vector<SyncStatus> updateSyncItemList(ArrayList<SyncItem> updlist);

	public Vector<SyncStatus> deleteSyncItemList(ArrayList<SyncItem> dellist);

	/**
	 * Local key to server key of the items added by the last addSyncItemList.
	 */
	public Hashtable getMappings();

	public void setSyncItemStatus(String itemKey, int status) throws CodedException;

	public long getLastSyncTime();

	public void setLastSyncTime(long time);

	public long getNextSyncTime();

	public void setNextSyncTime(long time);
}
