/*
 * Gives the sync engine the contacts source's fixed settings and routes its last and next sync
 * times to ContactPrefs, using the context given at construction. Nothing is cached here, so every
 * getter reads the stored value.
 */
package com.htc.android.psclient.config;

import android.content.Context;

import com.htc.android.psclient.preferences.ContactPrefs;
import com.htc.android.psclient.syncml.core.SrcConfig;
import com.htc.android.psclient.syncml.protocol.SyncMLDefs;

/**
 * The contacts source: vCards, two-way sync, anchors in the contacts pcscSyncInfo table.
 */
public class ContactSrcConfig extends SrcConfig {
	private Context mContext;

	public ContactSrcConfig(Context context) {
		// Everything passed here is fixed for the object's life; only the sync times change later.
		super("Contacts", "CONTACTS", "text/x-vcard", "none", SyncMLDefs.PS_ALERT_CODE_FAST);
		mContext = context;
	}

	public long getLastSyncTime() {
		return ContactPrefs.getLastSyncTime(mContext);
	}

	public void setLastSyncTime(long time) {
		ContactPrefs.setLastSyncTime(time, mContext);
	}

	public long getNextSyncTime() {
		return ContactPrefs.getNextSyncTime(mContext);
	}

	public void setNextSyncTime(long time) {
		ContactPrefs.setNextSyncTime(time, mContext);
	}
}
