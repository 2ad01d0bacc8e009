/*
 * Base of the sync sources that keeps the item lists to send and a read index into each. startSync
 * clears the lists and indices and then calls the initial* hooks for the mode. The getNext*
 * methods return the entries one by one, passing all but deleted ones through getItemFromDB, until
 * each list runs out, and stopSync clears everything again. Subclasses fill the protected arrays
 * and supply the store access.
 */
package com.htc.android.psclient.syncml.core;

import android.util.Log;

import com.htc.android.psclient.common.PSCommon;
import com.htc.android.psclient.syncml.protocol.SyncMLDefs;
import com.htc.android.psclient.util.CodedException;

/**
 * Base of the sync sources. startSync has the subclass fill the item lists the sync mode sends:
 * every item for slow and refresh-from-client, the new, updated and deleted ones for two-way and
 * one-way-from-client; nothing is sent for the modes from the server. The getNext*StoreItem
 * methods then walk those lists.
 */
public abstract class BaseSyncSrc implements SyncSrc {
	private static final String TAG = "BaseSyncSrc";

	protected SrcConfig mConfig;
	/**
	 * The mode of the running sync, set by startSync; getSrcSyncMode still reports the configured
	 * one.
	 */
	protected int mSyncMode;

	/**
	 * Each list stays null until its initial* hook fills it, and a null array reads as an empty
	 * list.
	 */
	protected SyncItem[] mAllItems;
	protected SyncItem[] mNewItems;
	protected SyncItem[] mUpdItems;
	protected SyncItem[] mDelItems;

	private int mAllIdx;
	private int mNewIdx;
	private int mUpdIdx;
	private int mDelIdx;

	public BaseSyncSrc(SrcConfig srcConfig) {
		mConfig = srcConfig;
		mSyncMode = srcConfig.syncMode;
	}

	public String getName() {
		return mConfig.name;
	}

	public String getSrcUri() {
		return mConfig.uri;
	}

	public String getSrcType() {
		return mConfig.type;
	}

	public String getSrcEncoding() {
		return mConfig.encoding;
	}

	public int getSrcSyncMode() {
		return mConfig.syncMode;
	}

	public void startSync(int syncMode) throws CodedException {
		mSyncMode = syncMode;
		// Lists and indices from an earlier sync are dropped first, so a mode that fills nothing
		// leaves every getNext* returning null.
		releaseItems();
		switch (syncMode) {
		case SyncMLDefs.PS_ALERT_CODE_SLOW:
		case SyncMLDefs.PS_ALERT_CODE_REFRESH_FROM_CLIENT:
			initialAllItems();
			break;
		case SyncMLDefs.PS_ALERT_CODE_FAST:
		case SyncMLDefs.PS_ALERT_CODE_ONE_WAY_FROM_CLIENT:
			initialNewItems();
			initialUpdItems();
			initialDelItems();
			break;
		default:
			if (PSCommon.debug) Log.d(TAG, "No items to send for sync mode " + syncMode);
			break;
		}
	}

	public void stopSync() throws CodedException {
		releaseItems();
	}

	/**
	 * ContactSyncSource fills mAllItems from a thread of its own, so an unfilled slot is waited
	 * for.
	 */
	public SyncItem getNextStoreItem() throws CodedException {
		// mAllItems must be allocated at full length before filling starts, because the length
		// bounds the walk and a null slot only means the slot is not yet filled.
		if (mAllItems == null || mAllIdx >= mAllItems.length) {
			return null;
		}
		SyncItem item;
		// the filling thread writes each slot under the list's lock, so its item is seen whole
		while ((item = filledSlot(mAllItems, mAllIdx)) == null) {
			try {
				// The slot is polled every 10 ms; the loop ends only when the slot is filled or
				// the thread is interrupted, and an interrupt becomes a CodedException with code
				// 500.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new CodedException(500, "Interrupted while reading items of " + getName());
			}
		}
		mAllIdx++;
		return getItemFromDB(item);
	}

	public SyncItem getNextNewStoreItem() throws CodedException {
		if (mNewItems == null || mNewIdx >= mNewItems.length) {
			return null;
		}
		return getItemFromDB(mNewItems[mNewIdx++]);
	}

	public SyncItem getNextUpdatedStoreItem() throws CodedException {
		if (mUpdItems == null || mUpdIdx >= mUpdItems.length) {
			return null;
		}
		return getItemFromDB(mUpdItems[mUpdIdx++]);
	}

	public SyncItem getNextDeletedStoreItem() throws CodedException {
		if (mDelItems == null || mDelIdx >= mDelItems.length) {
			return null;
		}
		// Deleted items are returned as listed, without going through getItemFromDB.
		return mDelItems[mDelIdx++];
	}

	/**
	 * The server's status for an item is only logged.
	 */
	public void setSyncItemStatus(String itemKey, int status) throws CodedException {
		if (PSCommon.debug) Log.i(TAG, "Status " + status + " for item " + itemKey + " from server.");
	}

	public long getLastSyncTime() {
		return mConfig.getLastSyncTime();
	}

	public void setLastSyncTime(long time) {
		mConfig.setLastSyncTime(time);
	}

	public long getNextSyncTime() {
		return mConfig.getNextSyncTime();
	}

	public void setNextSyncTime(long time) {
		mConfig.setNextSyncTime(time);
	}

	/**
	 * Locking on the array itself makes this read see what another thread wrote under the same
	 * lock.
	 */
	private static SyncItem filledSlot(SyncItem[] items, int idx) {
		synchronized (items) {
			return items[idx];
		}
	}

	private void releaseItems() {
		mAllItems = null;
		mNewItems = null;
		mUpdItems = null;
		mDelItems = null;
		mAllIdx = mNewIdx = mUpdIdx = mDelIdx = 0;
	}

	protected abstract void initialAllItems() throws CodedException;

	protected abstract void initialNewItems() throws CodedException;

	protected abstract void initialUpdItems() throws CodedException;

	protected abstract void initialDelItems() throws CodedException;

	/**
	 * The item as it goes to the server, read from the store.
	 */
	protected abstract SyncItem getItemFromDB(SyncItem item) throws CodedException;
}
