/*
 * Reads change flags from a content-provider tracking table for contacts or calendar events, loads
 * each flagged record, and sorts it into new, updated and deleted SyncItem arrays tagged with the
 * matching MIME type. The three getters share one lazy pass, fillModifiedItemsLists, which caches
 * all three arrays and then calls reset to delete rows flagged deleted and clear the other flags.
 * A type string other than "Contact" or "Calendar" leaves the tracking URI and MIME type null.
 */
package com.htc.android.psclient.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Calendar;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.util.Log;

import com.htc.android.psclient.calendar.Event;
import com.htc.android.psclient.common.PSCommon;
import com.htc.android.psclient.contact.Contact;
import com.htc.android.psclient.syncml.core.SyncItem;

import java.util.ArrayList;

/**
 * Collects new, updated and deleted items from the PCSC tracking tables.
 */
public class SyncTrackManager {
	private final String TAG = "SyncTracker";
	
	final private String ID_COLUMN_NAME = "_id";
    final private String ADD_COLUMN_NAME = "_add";
    final private String UPDATE_COLUMN_NAME = "_modify";
    final private String DELETE_COLUMN_NAME = "_delete";
    final private String IN_SYNC_COLUMN_NAME = "_syncing";
    
    /**
     * Only rows not marked as currently syncing are collected; combined with EXP_ITEM_CHANGED, a
     * row must also carry at least one change flag.
     */
    private final String EXP_SYNC_SUCCESS = "_syncing=0";
    private final String EXP_ITEM_CHANGED = "(_add=1 OR _delete=1 OR _modify=1)";
	
	/**
	 * Set only after a pass that found rows; nothing here clears it, so once set the getters keep
	 * returning the cached arrays.
	 */
	private boolean modIsCollected = false;
	private SyncItem[] newItemsList;
	private SyncItem[] updItemsList;
	private SyncItem[] delItemsList;
	
	private Context mContext;
	private String itemsType;
	private Uri TrackingTableUri;
	
	private String syncItemType;
	private long queryStartTime = 0;
	private long queryEndTime = 0;
		
	public SyncTrackManager(String type, Context context) {
		mContext = context;
		itemsType = type;
		// Any value other than "Contact" or "Calendar" leaves syncItemType and TrackingTableUri
		// null.
		if ("Contact".equals(itemsType)) {
			syncItemType = "text/x-vcard";
			TrackingTableUri = Uri.parse("content://com.android.contacts/pcscTracking");
		} else if ("Calendar".equals(itemsType)) {
			syncItemType = "text/calendar";
			TrackingTableUri = Calendar.PCSC_TRACKING_URI;
		}
	}
	
	public void reset() {
		
		// Rows flagged deleted are removed outright; every remaining row then gets its syncing,
		// add and modify flags zeroed, whether or not it was collected.
		mContext.getContentResolver().delete(TrackingTableUri, DELETE_COLUMN_NAME+"=1", null);
    	ContentValues values = new ContentValues();
    	values.put(IN_SYNC_COLUMN_NAME, 0);
    	values.put(ADD_COLUMN_NAME, 0);
    	values.put(UPDATE_COLUMN_NAME, 0);
    	
        mContext.getContentResolver().update(TrackingTableUri, values, null, null);
	}
	
    public SyncItem[] getNewItemsList() {
        if (PSCommon.debug)
        	Log.d(TAG, "getNewItemsList");
        // The first getter call fills all three arrays at once, and the other getters reuse them.
        if (!modIsCollected) {
            fillModifiedItemsLists();
        }
        return newItemsList;
    }

    public SyncItem[] getUpdItemsList() {
    	if (PSCommon.debug)
    		Log.d(TAG, "getUpdItemsList");
        if (!modIsCollected) {
            fillModifiedItemsLists();
        }
        return updItemsList;
    }

    public SyncItem[] getDelItemsList() {
    	if (PSCommon.debug)
    		Log.d(TAG, "getDelItemsList");
        if (!modIsCollected) {
            fillModifiedItemsLists();
        }
        return delItemsList;
    }
    
    private void fillModifiedItemsLists() {
    	boolean flagAdd, flagUpdate, flagDelete;
    	Cursor curTracking;
    	int id;
    	
    	ArrayList<SyncItem> newItemsArrayList = new ArrayList<SyncItem>();
    	ArrayList<SyncItem> updItemsArrayList = new ArrayList<SyncItem>();
    	ArrayList<SyncItem> delItemsArrayList = new ArrayList<SyncItem>();
    	
    	queryStartTime = System.currentTimeMillis();
    	
    	curTracking = mContext.getContentResolver().query(
    											TrackingTableUri,
    											null,
    											EXP_SYNC_SUCCESS+" AND "+EXP_ITEM_CHANGED, 
    											null,
    											null);
    	
    	queryEndTime = System.currentTimeMillis();
    	// Logs the tracking query's duration in milliseconds at warning level, regardless of the
    	// debug flag.
    	Log.w(TAG, "SyncTrackManager query time = " + (queryEndTime - queryStartTime));
    	
    	try {
    		// With no changed rows the method returns before building arrays or calling reset, so
    		// the getters return null and the next call queries again.
    		if (!curTracking.moveToFirst()) {
    			if (PSCommon.debug)
    				Log.v(TAG, "getContactChangeList(): nothing changed");
    			return;
    		}
    		
    		do {	
    	    	Cursor currentItem =  null;
    			
    	    	id = curTracking.getInt(curTracking.getColumnIndexOrThrow(ID_COLUMN_NAME));
    	    	flagAdd = false;
    			flagUpdate = false;
    	    	
    	    	// Delete overrides everything; for a surviving row add is read, and update is set
    	    	// only when modify is 1 with add and delete both 0, so a row with add=1 and
    	    	// modify=1 is reported as new.
    	    	flagDelete = (curTracking.getInt(curTracking.getColumnIndexOrThrow(DELETE_COLUMN_NAME)) == 1 ? true : false );
    			if (!flagDelete) {
    				flagAdd = (curTracking.getInt(curTracking.getColumnIndexOrThrow(ADD_COLUMN_NAME)) == 1 ? true : false );
    				if ((curTracking.getInt(curTracking.getColumnIndexOrThrow(UPDATE_COLUMN_NAME)) == 1) &&
    						(curTracking.getInt(curTracking.getColumnIndexOrThrow(ADD_COLUMN_NAME)) == 0 ) &&
    						(curTracking.getInt(curTracking.getColumnIndexOrThrow(DELETE_COLUMN_NAME)) == 0 ) ){
    					flagUpdate = true;
    				}
    			}
    			
    			// Contacts are looked up by raw contact id within one fixed account type, and
    			// events by id within calendar 1, so a record outside those leaves the cursor
    			// empty.
    			if (itemsType.equals("Contact")) {
					currentItem =  mContext.getContentResolver().query(
	    				ContactsContract.RawContacts.CONTENT_URI,
	    				null,
						ContactsContract.RawContacts._ID+"=? AND "+ContactsContract.RawContacts.ACCOUNT_TYPE+"=?",
						new String[] {String.valueOf(id), "com.htc.android.pcsc"},
	    				null);
				} else if (itemsType.equals("Calendar")) {
						currentItem =  mContext.getContentResolver().query(
	    				Calendar.Events.CONTENT_URI,
	    				null,
	    				Calendar.Events.CALENDAR_ID+"=1 AND "+
	    				Calendar.Events._ID+"="+id,
	    				null,
	    				null);
				}
    			
				// When the record exists, update beats add beats delete; when it is gone, only a
				// delete flag yields an item, so an added or modified row whose record was removed
				// is dropped.
				if (currentItem != null && currentItem.moveToFirst()) {
					HashItem aHashItem;
					if (itemsType.equals("Contact")) {
						// The item's content becomes the SyncItem payload via getBytes, which
						// encodes with the platform default charset.
						aHashItem = new Contact(currentItem, mContext.getContentResolver());
					}
					else {
						aHashItem = new Event(currentItem, mContext);
					} 
					
	    			if (flagUpdate) {
	    				updItemsArrayList.add(new SyncItem(	Integer.toString(id),
	    													syncItemType,
	    													'U',
	    													null,
	    													aHashItem.getContent().getBytes()));
	    			} else if (flagAdd) {
	    				newItemsArrayList.add(new SyncItem(	Integer.toString(id),
	    													syncItemType,
	    													'N',
	    													null,
	    													aHashItem.getContent().getBytes()));
	    			} else if (flagDelete) {
	    				// Deletions carry no payload, only the id and type.
	    				delItemsArrayList.add(new SyncItem(	Integer.toString(id),
	    													syncItemType,
	    													'D',
	    													null,
	    													null));
	    			}
				} else if (flagDelete) {
					delItemsArrayList.add(new SyncItem(	Integer.toString(id),
    													syncItemType,
    													'D',
    													null,
    													null));
				}
				
				if(currentItem != null && !currentItem.isClosed()) {
					currentItem.close();
				}			
    		} while (curTracking.moveToNext());
		} finally {
			// Runs on the early return and on any exception, so the tracking cursor is closed on
			// every path.
			if (curTracking != null && !curTracking.isClosed()) {
				curTracking.close();
			}
		}
    	
    	newItemsList = newItemsArrayList.toArray(new SyncItem[newItemsArrayList.size()]);
    	updItemsList = updItemsArrayList.toArray(new SyncItem[updItemsArrayList.size()]);
    	delItemsList = delItemsArrayList.toArray(new SyncItem[delItemsArrayList.size()]);
    	// the tracking flags are cleared below, so keep the collected lists
    	modIsCollected = true;
    	
    	// reset runs only after the arrays are cached, because it clears the very flags this pass
    	// read.
    	reset();
    }
}
