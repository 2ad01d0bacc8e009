/*
 * Connects SyncML sync items to the device calendar provider. getAllEventList reads every event of
 * calendar 1 into text/calendar SyncItems. The new, updated and deleted lists come from a
 * SyncTrackManager. addEvent, updateEvent and deleteEvent turn incoming items into provider
 * operations, commit them in batches of batchAmount items and return one SyncStatus per item, in
 * input order. All three share mStatusList, which each clears and returns, so a returned vector is
 * emptied and refilled by the next of these calls. After addEvent, getMappings gives the
 * local-id-to-GUID table that addEvent built from the tracking table.
 */
package com.htc.android.psclient.calendar;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Calendar;
import android.provider.Calendar.Events;
import android.provider.Calendar.Reminders;
import android.util.Log;

import com.htc.android.psclient.common.PSCommon;
import com.htc.android.psclient.syncml.core.SyncItem;
import com.htc.android.psclient.syncml.protocol.SyncMLCmd;
import com.htc.android.psclient.syncml.protocol.SyncStatus;
import com.htc.android.psclient.util.SyncTrackManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class CalendarManager {
	private String TAG = "CalendarManager";
    
	private final String CALENDAR_ITEM_TYPE = "text/calendar";
	private final String SYNC_TYPE_CALENDAR = "Calendar";
    
    /**
     * Items per applyBatch call; failBatch also uses it to find the first item of a failed batch,
     * so the commit rule and failBatch must stay in step.
     */
    private int batchAmount    = 5;
    private Cursor calendarCur;
    /**
     * Set only by getAllEventList: how many rows have become items so far, against the query's row
     * count in calendarListSize.
     */
    private int    calendarListCount;
    private int    calendarListSize;
    private Handler mHandler;
	
    //get all calendar events
    public SyncItem[] getAllEventList() {
    	SyncItem[] eventList = null;
    	SyncItem item;
    	Event aEvent;
        try {
            // The cursor is kept in a field, but the finally block below closes it, so it is not
            // usable after this method returns.
            calendarCur = pimSyncContext.getContentResolver().query(Events.CONTENT_URI, null, "calendar_id=1", null, null);
            trackManager.reset();

            // The array is sized from the row count; with zero rows moveToFirst fails and null is
            // returned instead of an empty array.
            eventList = new  SyncItem[calendarCur.getCount()];
            calendarListSize  = calendarCur.getCount();
            calendarListCount = 0;
            
            if (!calendarCur.moveToFirst())
                return null; // No entries
            else
            {
                int i = 0; //index for return list
                // moveToNext at the end of each pass moves the cursor to the row that the next
                // Event reads.
                for ( i=0; i < calendarCur.getCount(); i++)
                {
                	calendarListCount++;
					// Event reads the cursor's current row; the item key is the local event id,
					// which updateEvent and deleteEvent later append to the events URI.
					aEvent = new Event(calendarCur,pimSyncContext);
					item = new SyncItem(Integer.toString(aEvent.getId()));
					item.setItemType(this.CALENDAR_ITEM_TYPE);
					// getBytes uses the platform default charset, as new String(bytes) does where
					// items are read back in this class.
					item.setItemContent(aEvent.getContent().getBytes()); 
                    eventList[i] = item;
                    calendarCur.moveToNext();
                } //for
            } //else
        } finally {
            if (calendarCur != null && !calendarCur.isClosed()) {
                calendarCur.close();
            }
        }
        
        return eventList;
    } //getAllEventList
    
	public SyncItem[] getNewEventsList() {
		return trackManager.getNewItemsList();
	}

	public SyncItem[] getUpdEventsList() {
		return trackManager.getUpdItemsList();
	}

	public SyncItem[] getDelEventsList() {
		return trackManager.getDelItemsList();
	}

	private Context pimSyncContext;
	private ContentResolver cResolver;
	private SyncTrackManager trackManager;
	
	public CalendarManager(Context in_pimSyncContext) {		
		pimSyncContext = in_pimSyncContext;
		cResolver      = pimSyncContext.getContentResolver();	   
	
	    trackManager   = new SyncTrackManager(SYNC_TYPE_CALENDAR, pimSyncContext);
	    
	} //CalendarManager
	
	/**
	 * Local event id mapped to incoming GUID, refilled by each addEvent call and handed out by
	 * getMappings.
	 */
	private Hashtable<String, String> mMappings  = new Hashtable<String, String>();
	/**
	 * One status per item of the current add, update or delete call, in input order; failBatch
	 * indexes it by item number, which holds because each pass of those loops appends exactly one
	 * entry.
	 */
	private Vector<SyncStatus>        mStatusList= new Vector<SyncStatus>();
	
	
	/**
	 * The provider stores none of a failed batch: it is dropped, and the items of it before item i
	 * get 500, the status returned for item i too.
	 */
	private int failBatch(ArrayList<ContentProviderOperation> operationList, int i) {
		operationList.clear();
		// For i = 7 and batchAmount 5, j runs over 5 and 6, the earlier items of the batch that
		// began at index 5.
		for (int j = i - i % batchAmount; j < i; j++)
			mStatusList.get(j).setCmdStatus(SyncStatus.STATUS_GENERIC_ERROR);
		return SyncStatus.STATUS_GENERIC_ERROR;
	}

	/**
	 * Inserts each item as an event plus, with an alarm, a reminder, and records its GUID in the
	 * tracking table.
	 * Every item gets a status of 200, or 500 when its batch fails.
	 */
	public Vector<SyncStatus> addEvent(ArrayList<SyncItem> addlist, int key) {		
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();	
		
		int listSize = addlist.size();
		SyncItem item;
		
	    // Both are cleared here, so the mappings and statuses reflect only this call.
	    mMappings.clear();
	    mStatusList.clear();
	    Event newEvent;
		SyncStatus ret;
		String  guid;
		
		for(int i=0; i < listSize; i++) {
			item = addlist.get(i);
			SyncMLCmd cmd = item.getCommand();
			guid = item.getItemKey();
			// Event parses the item's bytes as text in the platform default charset.
			newEvent = new Event(new String(item.getItemContent()));
			
	        // Index of the event insert within the current batch. Back references below rely on
	        // it, which works because operationList is cleared after every commit or failure, so
	        // indexes restart at zero for each batch.
	        int eventOpIndex = operationList.size();   
	        //insert the event
	        Builder builder = ContentProviderOperation.newInsert(Events.CONTENT_URI);
	        
	        //the calendar id is set 1
	        builder.withValue("calendar_id", 1);
	        
	        //set the event UID
			builder.withValue("iCalGUID", newEvent.uid);
	        
            //set the event title
            builder.withValue("title", newEvent.summary);
            
            //set the event start time
            builder.withValue("dtstart", newEvent.dtStart.toMillis(false));            	
        	
        	//set the event end time
            if(null != newEvent.dtEnd)
            {
            	builder.withValue("dtend", newEvent.dtEnd.toMillis(false));            	
            }         
        	
        	//set the event duration
            if(null != newEvent.duration )
                builder.withValue("duration" , newEvent.duration);
            
            //set the event location
            builder.withValue("eventLocation", newEvent.location);            
            
            //set the event description
            builder.withValue("description", newEvent.description);            
            
            //set the event AllDay is true or flase
             builder.withValue("allDay", newEvent.isAllDay?1:0);
             
             //set the event TimeZone
             if(null != newEvent.timezone)
                 builder.withValue("eventTimezone" , newEvent.timezone);
     
             //set the event reminder           
             if(newEvent.hasAlarm)
             {
                 builder.withValue("hasAlarm" , 1);
             }
             
             //set the event Recurrence
             if(null != newEvent.rRule)
                 builder.withValue("rrule" , newEvent.rRule);
             
             if(null != newEvent.rDate)
                 builder.withValue("rdate" , newEvent.rDate);
             
             if(null != newEvent.exRule)
                 builder.withValue("exrule" , newEvent.exRule);
             
             if(null != newEvent.exDate)
             {
            	 // Exdate separators are rewritten from semicolons to commas before storing.
            	 newEvent.exDate = newEvent.exDate.replace(";", ",");
                 builder.withValue("exdate" , newEvent.exDate);
             }
             
	         // The event insert must precede its reminder and tracking operations, since their
	         // back references point at its index.
	         operationList.add(builder.build());
	         
	         //insert reminder
             builder = ContentProviderOperation.newInsert(Reminders.CONTENT_URI);
             
             // set the event OpIndex and reminder
             builder.withValueBackReference("event_id",  eventOpIndex);          
             builder.withValue("method", Reminders.METHOD_ALERT);
             builder.withValue("minutes", newEvent.alarm);          
             // only an event with an alarm gets a reminder row
             if (newEvent.hasAlarm)
                 operationList.add(builder.build());
	         
	         
	         //set tracking table info
             ContentValues values = new ContentValues();
             // an item without a key gets the "null" marker, so it maps to nothing
             values.put("_guid", guid != null ? guid : "null");
           
             builder = ContentProviderOperation.newUpdate(trackingTableUri);
             // Updates the tracking row whose _id equals the new event id: the one-element
             // argument array is a placeholder that withSelectionBackReference fills from the
             // result of the event insert.
             builder.withSelection("_id=? ", new String[1]);            
             builder.withSelectionBackReference(0, eventOpIndex);
             builder.withValues(values);
             operationList.add(builder.build());
	         
	         
	         // commit batch
             int status = SyncStatus.STATUS_SUCCESS;
             try{
            	 // Commits after every fifth item and after the last one. For example, 12 items
            	 // commit after items 5, 10 and 12. Each item adds three operations here (two
            	 // without an alarm), so a full batch holds up to 15.
            	 if((((i + 1) % batchAmount) == 0) || (i == listSize - 1)){  
            		 Log.d(TAG, "applyBatch" );
            		         		 
                    // All operations of the batch go to the provider in one call; on any exception
                    // none of it is stored and failBatch marks the whole batch.
                    cResolver.applyBatch("com.android.calendar", operationList);                 			                
                    operationList.clear(); 
            	 } //if                    	
             }catch (Exception e){
            	 Log.e(TAG, "Error msg when insert event#" + i +" :" + e );          	 
            	 // failBatch also empties operationList, so the failed operations are not carried
            	 // into the next batch.
            	 status = failBatch(operationList, i);
             } 	
             
             //status information for this batch operation;
             
             ret = new SyncStatus();
             ret.setCommand(cmd.getName());
             ret.setCommandRef(cmd.getCmdId());
             if ( guid != null)
                 ret.setSourceRef(guid);
             else
                 ret.setTargetRef(item.getItemKey());			  			

             // For an item whose batch is still open this is 200 though nothing is stored yet; if
             // that batch later fails, failBatch rewrites it to 500.
             ret.setCmdStatus(status);
             ret.setMessageRef(item.getMessageRef().toString());
             mStatusList.addElement(ret);
              
             try {
         		// Pauses one millisecond between items; an interrupt is printed and the loop goes
         		// on.
         		Thread.sleep(1);
         	} catch (InterruptedException e) {
         		e.printStackTrace();
         	}
             
		} //for(int i=0; i < listSize; i++)
		
		
		//get the local ID from the trackingTable;
		Cursor c = cResolver.query(trackingTableUri, new String[] { "_id",
                "_guid" }, "_guid<>'null'", null, null);		
		// Collects every tracking row whose _guid is set, then, only if any were found, writes
		// "null" into _guid of all rows, so rows marked by this call are not mapped again by the
		// next one.
		try {
	    if (c.moveToFirst()) 
	    { 
	        do
	        {
	            String id   = c.getString(c.getColumnIndex("_id"));
	            String gid  = c.getString(c.getColumnIndex("_guid"));
	            
	            if(!gid.equals("null"))
	                mMappings.put(id, gid);
	        }while(c.moveToNext());         
	                
	        ContentValues values = new ContentValues();
	        values.put("_guid", "null");
	        cResolver.update(trackingTableUri, values, null, null);
	    }	   
		} catch (Exception e) {
            // A failure here is logged only in debug mode; the statuses are still returned, but
            // mMappings may be partial.
            if(PSCommon.debug)
                Log.e(TAG, "Error msg when fetch pcsc tracking table = " + e);
		} finally {
	        if (c != null && !c.isClosed()) {
	        	c.close();
	        }
	    }
		
		return mStatusList;		
	}
	
	/**
	 * Each item's key is a local event id; the event row is overwritten with the values parsed
	 * from the item and its reminders are replaced or removed. Statuses carry the key as targetRef
	 * and follow the same batching and failure rules as addEvent.
	 */
	public Vector<SyncStatus> updateEvent(ArrayList<SyncItem> updlist) {		
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();	
		
		int listSize = updlist.size();
		mStatusList.clear();
		SyncItem item;	    
		Event updEvent;
		SyncStatus ret;
		String event_id;
		SyncMLCmd cmd;
		
		for(int i=0; i < listSize; i++) {
			item = updlist.get(i);
			 cmd = item.getCommand();
			 event_id = item.getItemKey();
			 
			 updEvent = new Event(new String(item.getItemContent()));			 
			 ContentValues CV = updEvent.getEventCV();		
			 
            Uri.Builder eventUri = Events.CONTENT_URI.buildUpon();
            // The key is appended as is, without encoding.
            eventUri.appendEncodedPath(event_id);

            Builder builder_e = ContentProviderOperation.newUpdate(eventUri.build());
            builder_e.withValues(CV);
            operationList.add(builder_e.build());
            
            try{
                String where = "event_id=?";
                String[] args = new String[] {event_id}; 
                
            	// Without an alarm, every reminder whose event_id is this key is removed.
            	if(!updEvent.gethasAlarm())
            	{	
            		Builder builder_d = ContentProviderOperation.newDelete(Reminders.CONTENT_URI);	
                	builder_d.withSelection(where, args);
                	operationList.add(builder_d.build());                	
            	}
            	else
            	{
            		// Long.parseLong throws on a non-numeric key; the catch below then skips only
            		// the reminder work, and the event update already queued still runs.
            		ContentValues alarmCVs = updEvent.getAlarmCV(Long.parseLong(event_id));
            		if(alarmCVs != null)
            		{
                		// Old reminders are deleted before the new one is inserted, in the same
                		// batch, so the insert is not caught by the delete; with null alarm values
                		// the reminders are left as they are.
                		Builder builder_d = ContentProviderOperation.newDelete(Reminders.CONTENT_URI);	
                    	builder_d.withSelection(where, args);
                    	operationList.add(builder_d.build());  
                    	
                    	builder_d = ContentProviderOperation.newInsert(Reminders.CONTENT_URI);	
                    	builder_d.withValues(alarmCVs);
                    	operationList.add(builder_d.build());
            		} 
            	}           	
            }catch (Exception e)
            {
                if(PSCommon.debug)
                    Log.e(TAG,"Reminder update execption:" + e );
            }
            
              	
            int itemCount = i + 1;
            // commit batch
            int status = SyncStatus.STATUS_SUCCESS;
            try{
           	 // Same batching rule as addEvent. itemCount is the 1-based item count.
           	 if(((itemCount % batchAmount) == 0) || (i == listSize - 1)){  
           		 Log.d(TAG, "applyBatch" );
           		         		 
                   cResolver.applyBatch("com.android.calendar", operationList);                 			                
                   operationList.clear(); 
           	 } //if                    	
            }catch (Exception e){
           	 Log.e(TAG, "Error msg when insert event#" + i +" :" + e );          	 
           	 status = failBatch(operationList, i);
            } 	
            
            //status information for this batch operation;
            
            ret = new SyncStatus();
            ret.setCommand(cmd.getName());
            ret.setCommandRef(cmd.getCmdId());
	        ret.setTargetRef(item.getItemKey());			  			

            ret.setCmdStatus(status);
            ret.setMessageRef(item.getMessageRef().toString());
            mStatusList.addElement(ret);
             
            try {
        		Thread.sleep(1);
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	}
		} //for(int i=0; i < listSize; i++)
		return mStatusList;
	}
	

     
    /**
     * Deletes the event whose local id is each item's key, one operation per item, committed in
     * batches like addEvent; every item of a failed batch gets 500.
     */
    public Vector<SyncStatus> deleteEvent(ArrayList<SyncItem> dellist) {		
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();			
		int listSize = dellist.size();
		mStatusList.clear();
		SyncItem item;	   
		SyncStatus ret;
		SyncMLCmd cmd;
		
		for(int i=0; i < listSize; i++) {
			item = dellist.get(i);
			 cmd = item.getCommand();
			 
             Uri.Builder builder = Events.CONTENT_URI.buildUpon();
             builder.appendEncodedPath(item.getItemKey());	             

	         Builder builder_d = ContentProviderOperation.newDelete(builder.build());	
	         operationList.add(builder_d.build());
             
             // commit batch
	         int itemCount = i + 1;
            int status = SyncStatus.STATUS_SUCCESS;
            try{
            	 // For 7 items, commits come after items 5 and 7; if the second fails, indexes 5
            	 // and 6 both get 500.
            	 if(((itemCount % batchAmount) == 0) || (i == listSize - 1)){  
            		 Log.d(TAG, "applyBatch" );
            		         		 
                   cResolver.applyBatch("com.android.calendar", operationList);                 			                
                   operationList.clear(); 
            	 } //if                    	
            }catch (Exception e){
            	Log.e(TAG, "Error msg when delete event#" + i +" :" + e );          	 
            	status = failBatch(operationList, i);
            } 	
            
            //status information for this batch operation;
            
            ret = new SyncStatus();
            ret.setCommand(cmd.getName());
            ret.setCommandRef(cmd.getCmdId());
	        ret.setTargetRef(item.getItemKey());			  			

            ret.setCmdStatus(status);
            ret.setMessageRef(item.getMessageRef().toString());
            mStatusList.addElement(ret);
             
            try {
        		Thread.sleep(1);
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	}
		} //for(int i=0; i < listSize; i++)
		return mStatusList;
	}
    
	
	/**
	 * Field initializers run before the constructor body, so this is set before any method uses
	 * it, even though it is declared last.
	 */
	private Uri trackingTableUri = Calendar.PCSC_TRACKING_URI;	
	/**
	 * Returns the live table, not a copy; the next addEvent clears and refills it.
	 */
	public Hashtable getMappings() {
		return mMappings;
	}
  
} //class Calendar Manager
