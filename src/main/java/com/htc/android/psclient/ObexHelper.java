/*
 * Runs an OBEX server thread through which a connected peer, which the code treats as the SyncML
 * server, drives a data sync of the device's contacts or calendar. A binary notification passed to
 * the Put handler picks the sources to sync. From then on, Get handlers build outgoing packages 1,
 * 3 and 5 and Put handlers parse incoming packages 2, 4 and 6, and each step moves mSyncState so
 * the next handler knows which package comes next. Items the server adds, replaces or deletes are
 * queued in three lists and stored through the current SyncSrc in batches of 80. Added items are
 * stored by a background thread that shares the lists, statuses and mappings with the handler
 * thread under this object's monitor, and the statuses and key mappings produced by storing are
 * sent back in the next outgoing message and then cleared.
 */
package com.htc.android.psclient;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.provider.Calendar;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.htc.android.psclient.common.PSCommon;
import com.htc.android.psclient.config.CalendarSrcConfig;
import com.htc.android.psclient.config.ContactSrcConfig;
import com.htc.android.psclient.preferences.CalendarPrefs;
import com.htc.android.psclient.preferences.ContactPrefs;
import com.htc.android.psclient.syncml.CalendarSyncSource;
import com.htc.android.psclient.syncml.ContactSyncSource;
import com.htc.android.psclient.syncml.core.DevConfig;
import com.htc.android.psclient.syncml.core.SyncItem;
import com.htc.android.psclient.syncml.core.SyncSrc;
import com.htc.android.psclient.syncml.protocol.SyncMLCmd;
import com.htc.android.psclient.syncml.protocol.SyncMLDefs;
import com.htc.android.psclient.syncml.protocol.SyncStatus;
import com.htc.android.psclient.util.CodedException;
import com.htc.android.psclient.util.MultiStr;
import com.htc.android.psclient.util.XmlException;
import com.htc.android.psclient.util.XmlUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Everything a session needs lives in instance fields, while the insert-thread flags,
 * serverStarted and obexFinished are static and so shared by every instance.
 */
public class ObexHelper extends Thread {

	private static final String TAG = "ObexHelper";
	/**
	 * Values of mSyncState. The package states rise in steps of 10 in the order the exchange runs:
	 * SAN, package 1 out, 2 in, 3 out, 4 in, 5 out, 6 in, then FINAL, from which the next Get
	 * starts package 1 for the next listed source.
	 */
	private static final int STATE_WAIT_FOR_RECV_SAN = 0;
	private static final int STATE_WAIT_FOR_SEND_PKG_1 = 10;
	private static final int STATE_WAIT_FOR_RECV_PKG_2 = 20;
	private static final int STATE_WAIT_FOR_SEND_PKG_3 = 30;
	private static final int STATE_WAIT_FOR_RECV_PKG_4 = 40;
	private static final int STATE_WAIT_FOR_SEND_PKG_5 = 50;
	private static final int STATE_WAIT_FOR_RECV_PKG_6 = 60;
	private static final int STATE_FINAL = 70;
	private static final int STATE_CONNECTED = 100;
	private static final int STATE_NOT_CONNECTED = 200;
	/**
	 * Values of mState, a separate sub-state that getNextCmdTag uses in fast and
	 * one-way-from-client mode to walk from sending Add commands to Replace, then Delete, then
	 * done.
	 */
	private static final int STATE_SENDING_ADD = 1;
	private static final int STATE_SENDING_REPLACE = 2;
	private static final int STATE_SENDING_DELETE = 3;
	private static final int STATE_MODIFICATION_COMPLETED = 4;
	/**
	 * Set to true when run starts, and cleared when native init fails or when run's finally block
	 * runs.
	 */
	public static boolean serverStarted = false;
	/**
	 * False only while run is executing; set back to true as run's last step.
	 */
	public static boolean obexFinished = true;
	private SyncSrc mSource;
	private DateFormat mDateFormat;
	private DateFormat mTimeFormat;
	/**
	 * Statuses to send back. processSyncCommand and the store calls on both the handler thread and
	 * the insert thread fill it, and appendStatusTags empties it whenever a message is built.
	 */
	private Vector<SyncStatus> mStatusList = null;
	private int mSyncState = STATE_NOT_CONNECTED;
	private String mSessionID = null;
	/**
	 * Local item key to server key, taken from mSource.getMappings after each store batch; putAll
	 * lets a later batch overwrite an earlier entry for the same key. appendMapTag empties it.
	 */
	private Hashtable<Object, Object> mMappings = null;
	/**
	 * Server alert code as a string, keyed by the Target LocURI of each Alert item in package 2;
	 * getSourceAlertCode looks it up by source name.
	 */
	private Hashtable mSvrAlerts;
	private int mAlertCode;
	private String mSvrID;
	/**
	 * CmdID of the last server Alert seen in package 2, echoed as CmdRef in the Alert status of
	 * the first package 3.
	 */
	private String serverAlertCmdID;
	/**
	 * Next anchor from the last Alert item in package 2, echoed back in that same Alert status.
	 */
	private String serverNextSyncAnchor;
	/**
	 * Outgoing command counter: resetCmdID sets it to 1 for the SyncHdr status of each reply, and
	 * getNextCmdID pre-increments, so the next command gets 2.
	 */
	private int mCurClientCmdID = 1;
	private boolean sendDevInf = false;
	private DevConfig mDevConfig = new DevConfig();
	/**
	 * Outgoing message counter: resetMsgID sets 1 for package 1 and getNextMsgID pre-increments
	 * for every later message; sendPackage3 also reads it to recognise the first package 3.
	 */
	private int mCurClientMsgID = 1;
	/**
	 * Position in mContentURI of the next source to sync; reset to 0 by each SAN and advanced by
	 * sendPackage1.
	 */
	private int  CurContentUriIndex = 0;
	/**
	 * Set by prepareSyncTag when the source has no more commands to send; sendPackage3 then ends
	 * its package with Final.
	 */
	private boolean isCurSourceItemNull = false;
	/**
	 * Content URIs named in the SAN, one per sync entry, in message order; sendPackage1 recognises
	 * CONTACTS and AGENDA.
	 */
	private String[] mContentURI;
	/**
	 * Number of nativeInit attempts run makes before giving up.
	 */
	private final int RETRY_COUNT = 20;
	private static final String[] MEDIA_PROJECTION = { MediaStore.Images.Media.DATA };
	private static final String sortOrder = MediaStore.Images.Media.DATA + " ASC";
	private static final String TAG_FINAL = "Final";
	private final String CONTACTS_AUTHORITY = "contacts";
	private final String CALENDAR_AUTHORITY = "calendar";
	/**
	 * Batch size for storing queued added, replaced and deleted items.
	 */
	private final int amount = 80;
	private static final String OBEX_WRAPPER_LIB = "ObexJniWrapper";
	/**
	 * Scratch list reused for every batch by both the insert thread and the handler thread; each
	 * use is inside synchronized(lock), which keeps one batch from overwriting another.
	 */
	private ArrayList<SyncItem> SubList = new ArrayList<SyncItem>();
	/**
	 * Items from Add commands. processSyncItem appends under this list's own monitor, and the
	 * insert thread copies and removes batches under the same monitor.
	 */
	private ArrayList<SyncItem> AddItemList = new ArrayList<SyncItem>();
	/**
	 * Items from Replace and Delete commands. Only the handler methods fill and drain these two
	 * lists, and they are not locked on their own.
	 */
	private ArrayList<SyncItem> UpdItemList = new ArrayList<SyncItem>();
	private ArrayList<SyncItem> DelItemList = new ArrayList<SyncItem>();
	private Context service;
	private Context mContext;
	private Handler mHandler;
	private ContactSyncSource mContactSyncSource;
	private CalendarSyncSource mCalendarSyncSource;
	private boolean bContactAutoSync = true;
	private boolean bCalendarAutoSync = true;
	/**
	 * Static flags for the insert thread: sendPackage1 clears both, processRecvPackage4 starts the
	 * thread once and sets the first, and a final package 4 sets stopThread to end it.
	 */
	private static boolean isInsertDBThreadStarted = false;
	private static boolean stopThread = false;
	private UsbConnectedReceiver usbRecv ;
	private IntentFilter filter = new IntentFilter();
	private boolean mResumeGContactsSync = false;
	private boolean mResumeGCalendarSync = false;
	private boolean mPrevAutoSyncOn = false;

	/**
	 * Starts closed and is not opened anywhere in this class, so every block(3000) on it is a
	 * plain 3 s wait.
	 */
	private ConditionVariable pause = new ConditionVariable(); 
	private Object lock = this;

	//For calculating sync time
	private long sanProcessStartTime = 0;
	private long sanProcessEndTime = 0;
	/**
	 * Kept until processRecvPackage6 folds it into the totals once and zeroes it.
	 */
	private long sanProcessTime = 0;

	private long syncStartTime = 0;
	private long syncEndTime = 0;
	private long totalSyncTime = 0;
	private long insertDBStart = 0;
	private long insertDBEnd = 0;
	private long insertDBTime = 0;
	private long updateDBStart = 0;
	private long updateDBEnd = 0;
	private long updateDBTime = 0;
	private long deleteDBStart = 0;
	private long deleteDBEnd = 0;
	private long deleteDBTime = 0;
	private long send_pkg1_time = 0;
	private long recv_pkg2_time = 0;
	private long send_pkg3_time = 0;
	private long send_map_time = 0;
	private long recv_pkg4_time = 0;
	private long send_pkg5_time = 0;
	private long recv_pkg6_time = 0;
	/**
	 * pcProcessTime sums the gaps between sending a package and receiving the next;
	 * deviceProcessTime sums the time spent inside the package handlers.
	 */
	private long pcProcessTime = 0;
	private long deviceProcessTime = 0;

	private long pkg1Start = 0;
	private long pkg1End = 0;
	private long pkg2Start = 0;
	private long pkg2End = 0;
	private long pkg3Start = 0;
	private long pkg3End = 0;
	private long pkg4Start = 0;
	private long pkg4End = 0;
	private long pkg5Start = 0;
	private long pkg5End = 0;
	private long pkg6Start = 0;
	private long pkg6End = 0;
	
	/**
	 * Counts consecutive idle 3 s waits of the insert thread. A stored batch resets it to 0, and
	 * at 10 both the insert thread and the back-pressure loop stop waiting.
	 */
	private int pauseCounter = 0;
	/**
	 * Current sub-state for outgoing commands, one of the STATE_SENDING_* values or
	 * STATE_MODIFICATION_COMPLETED, set only through nextState.
	 */
	int mState;

	/**
	 * Keeps the context for content access and broadcasts, and registers a UsbConnectedReceiver
	 * for the listed actions; stopServer is the only place that unregisters it.
	 */
	public ObexHelper(Context service) {
		super();
		setName(TAG);
		
		this.service = service;
		mContext = service;
		
		if(usbRecv == null){
			usbRecv = new UsbConnectedReceiver();
			Log.d(TAG, "--new UsbConnectedReceiver()");
		}
		
		// SERVER_STARTUP is also the action broadcastStartUpStatus sends, so this receiver gets
		// the thread's own start-up results.
		filter.addAction("psclient.intent.action.usb_status");
		filter.addAction("com.htc.android.psclient.SERVER_STARTUP");
		filter.addAction("com.htc.is.enabled");
		filter.addAction("com.htc.is.disabled");
		filter.addAction("INTENT_OPTION_CHANGED");
		filter.addAction("com.htc.android.ackISOFF");
		filter.addAction("action.pctoolIsConnected");
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction("android.net.hotspot.HOTSPOT_STATE_CHANGED");
		service.registerReceiver(usbRecv, filter);
		Log.d(TAG, "--registerReceiver");
	}

	/**
	 * Loads the native wrapper, retries nativeInit until it returns 0, then hands control to
	 * nativeStartServer. However that ends, the finally block stops and cleans up the native
	 * server and broadcasts a failed start-up status.
	 */
	@SuppressWarnings("unchecked")
	public void run() {
		obexFinished = false;
		int retry = 0;
		if(PSCommon.debug==true && PSCommon.debug==true)Log.i(TAG, "Obex Server Start.");
		serverStarted = true;
		System.loadLibrary(OBEX_WRAPPER_LIB);
		ObexService.initPhoneInfo();

		try {
			boolean init = false;

			mSvrAlerts = new Hashtable();
			mMappings = new Hashtable<Object, Object>();
			mStatusList = new Vector<SyncStatus>();

			// Retry example: each nonzero result counts one attempt and sleeps 1 s, and the 20th
			// failure throws instead of sleeping, so about 19 s pass before giving up; the
			// exception is caught below and the finally block still runs.
			while (init == false) {
				int rc = nativeInit();

				if (rc != 0) {
					retry++;
					if (PSCommon.debug)
						Log.d(TAG, "Start Obex Server Fail. retry="+retry);

					if (retry == RETRY_COUNT) {
						throw new Exception("could not init obex wrapper natives");
					}

					Thread.sleep(1000);
				} else {
					init = true;
					if (PSCommon.debug)
						Log.d(TAG, "Initial Obex Server OK.");
					// Success is broadcast as soon as init works, before the server starts.
					broadcastStartUpStatus(true);
				}
			}

			if (PSCommon.debug)Log.d(TAG, "Start Obex Server.");
			// Control stays here as long as the native call runs; the finally block follows its
			// return.
			nativeStartServer();
		} catch (UnsatisfiedLinkError ule) {
			serverStarted = false;
			if(PSCommon.debug){
				Log.e(TAG, "UnsatisfiedLinkError, " + ule);
				Log.e(TAG, "Start Obex Server Thread Fail.");
			}
		} catch (Exception e) {
			serverStarted = false;
			if(PSCommon.debug){
				Log.e(TAG, "Exception, " + getExceptionStack(e));
				Log.e(TAG, "OS has not released port of ObexServer yet! Cannot start the server!");
			}
		} finally {
			// Runs on success and on failure alike, so a failed-status broadcast always ends this
			// method, even after the success broadcast above.
			serverStarted = false;
			try {
				if(PSCommon.debug)Log.d(TAG, "try to stop server.");
				nativeStopServer();
				if(PSCommon.debug)Log.d(TAG, "clean up server.");
				nativeCleanUp();
			} catch (Exception e) {
				if(PSCommon.debug)Log.e(TAG, getExceptionStack(e));
			}
			broadcastStartUpStatus(false);
		}

		obexFinished = true;
	}

	/**
	 * Sends SERVER_STARTUP with server_type set to OBEX and startup_status set to ok or fail in
	 * the extras.
	 */
	private void broadcastStartUpStatus(boolean startUpOk) {
		Intent i = new Intent();
		i.setAction("com.htc.android.psclient.SERVER_STARTUP");
		Bundle data = new Bundle();
		data.putInt("server_type", UsbConnectedReceiver.SERVER_TYPE_OBEX);
		data.putInt("startup_status", startUpOk?UsbConnectedReceiver.SERVER_STARTUP_OK:UsbConnectedReceiver.SERVER_STARTUP_FAIL);
		i.putExtras(data);
		mContext.sendBroadcast(i);
	}

	/**
	 * Only resets mSyncState; queues, counters and the current source are left as they are.
	 */
	private void onSyncMLServerConnect() {
		mSyncState = STATE_WAIT_FOR_RECV_SAN;
	}

	/**
	 * In this state Get returns null and Put returns 0, since neither switch has a case for it.
	 */
	private void onSyncMLServerDisconnect() {
		mSyncState = STATE_NOT_CONNECTED;
	}

	private void onSyncMLServerAbort() { }

	/**
	 * Returns the next outgoing SyncML message for the current state, or null when that state has
	 * nothing to send. A Get in STATE_FINAL is taken as the start of the next source's session.
	 */
	private String onSyncMLServerGet() {
		String data = null;
		if(PSCommon.debug)Log.i(TAG, "- onSyncMLServerGet");

		// Example: after package 6 for CONTACTS, the next Get lands here and builds package 1 for
		// AGENDA.
		if(mSyncState == STATE_FINAL){
			mSyncState = STATE_WAIT_FOR_SEND_PKG_1;
		}

		switch (mSyncState) {
		case STATE_WAIT_FOR_SEND_PKG_1:
			data = sendPackage1();
			break;

		case STATE_WAIT_FOR_SEND_PKG_3:
			data = sendPackage3();
			break;

		// Reached while more package 4 messages are expected. It replies with the statuses and
		// mappings gathered so far, without Final, and the assignment leaves the state unchanged.
		case STATE_WAIT_FOR_RECV_PKG_4:
			mSyncState = STATE_WAIT_FOR_RECV_PKG_4;
			data = prepareMappingMessage();
			break;

		case STATE_WAIT_FOR_SEND_PKG_5:
			data = sendPackage5();
			break;

		default:
			break;
		}

		return data;
	}

	/**
	 * Hands an incoming message to the parser for the current state and returns its result: 0
	 * means the type or state was not accepted, 1 means accepted, and for a SAN 2 means there is
	 * nothing to sync.
	 */
	private int onSyncMLServerPut(String type, byte[] data) {
		int result = 0;
		if(PSCommon.debug)Log.i(TAG, "- onSyncMLServerPut");
		if(PSCommon.debug)Log.i(TAG, "- onSyncMLServerPut, data = \n" + (new String(data)));
		switch (mSyncState) {
		case STATE_WAIT_FOR_RECV_SAN:
			result = processSANData(type, data);
			break;
		case STATE_WAIT_FOR_RECV_PKG_2:
			result = processRecvPackage2(type, data);
			break;
		// Package 3 may span several messages; a Put in between is accepted without parsing, and
		// the state stays for the next Get.
		case STATE_WAIT_FOR_SEND_PKG_3:
			result = 1;
			break;
		case STATE_WAIT_FOR_RECV_PKG_4:
			try {
				result = processRecvPackage4(type, data);
			} catch (Throwable t) {
				throw t;
			}
			break;
		case STATE_WAIT_FOR_RECV_PKG_6:
			result = processRecvPackage6(type, data);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Parses the binary DS notification that opens a session. Byte 23 holds the server ID length
	 * L, bytes 24 to 24+L-1 hold the ID, and byte 24+L holds the sync count in its upper four
	 * bits. Each sync then has a 5-byte header (type nibble, three content-type bytes, URI length
	 * U) followed by U URI bytes. Returns 1 and moves to STATE_WAIT_FOR_SEND_PKG_1 on success, 2
	 * for zero syncs, and 0 otherwise.
	 */
	private int processSANData(String type,byte[] data) {
		sanProcessStartTime = System.currentTimeMillis(); 
		// sync_begin is broadcast before any validation, so it also goes out for notifications
		// rejected below.
		mContext.sendBroadcast(new Intent("psclient.intent.action.sync_begin"));
		if(PSCommon.debug)Log.i(TAG, "- processSANData");

		int result = 1;
		// Runs on every SAN; the preferences flag inside makes its restore happen only once.
		initDBIfRomUpdate();
		// clear URI of Contact/Calendar
		CurContentUriIndex = 0;

		if (true == type.equals("application/vnd.syncml.ds.notification")) {
			if(PSCommon.debug)Log.i(TAG, "- processSAN, DS notification");
			if (data == null || data.length < 25) {
				if(PSCommon.debug)Log.e(TAG, "- processSAN, notification too short");
				return 0;
			}
			// byte is signed, so a length of 128 or more reads as negative and is rejected below.
			byte lenOfSvrID = data[23];
			if(PSCommon.debug)Log.i(TAG, "- processSAN, SVR ID Len = " + lenOfSvrID);

			// Also needs one byte past the ID for the sync count: with L = 4, data must be at
			// least 29 bytes long so that index 28 exists.
			if (lenOfSvrID < 0 || 24 + lenOfSvrID >= data.length) {
				if(PSCommon.debug)Log.e(TAG, "- processSAN, invalid SVR ID Len = " + lenOfSvrID);
				return 0;
			}

			// Shifting a signed byte is arithmetic: 0x30 gives 3, while any value with the top bit
			// set gives a negative count, which is rejected below.
			byte numOfSync = data[24 + lenOfSvrID];
			numOfSync = (byte) (numOfSync >> 4);
			if(PSCommon.debug)Log.i(TAG, "- processSAN, # of Sync = " + numOfSync);

			if (numOfSync < 0) {
				if(PSCommon.debug)Log.e(TAG, "- processSAN, invalid # of Sync = " + numOfSync);
				return 0;
			}

			// The notification was well formed but asked for no sync; the state stays at
			// STATE_WAIT_FOR_RECV_SAN.
			if (numOfSync == 0) {
				if(PSCommon.debug)Log.i(TAG, "- processSAN, # of Sync = 0, do nothing");
				return 2;
			}

			// new String decodes the ID and the URIs with the platform default charset.
			byte[] svrIDByte = new byte[lenOfSvrID];
			System.arraycopy(data, 24, svrIDByte, 0, lenOfSvrID);
			mSvrID = new String(svrIDByte);
			if(PSCommon.debug)Log.i(TAG, "- processSAN, SeverID = " + mSvrID);

			// Entries start right after the count byte. Example with L = 4: the first entry header
			// is at 29 to 33, a URI of length 8 takes 34 to 41, and the next entry starts at 42.
			int tmpPos = 24 + lenOfSvrID + 1;
			mContentURI = new String[numOfSync];
			for (int i = 0; i < numOfSync; i++) {
				// Requires the full 5-byte header; the URI itself is checked once its length is
				// known.
				if (tmpPos + 5 > data.length) {
					if(PSCommon.debug)Log.e(TAG, "- processSAN, truncated sync entry");
					return 0;
				}
				// The sync type and the three content-type bytes are only logged; only the URI
				// decides which source is synced.
				byte syncType = data[tmpPos];
				syncType = (byte) (syncType >> 4);
				if(PSCommon.debug)Log.i(TAG, "- processSAN, syncType = " + syncType);

				byte contentByte2 = data[tmpPos + 1];
				if(PSCommon.debug)Log.i(TAG, "- processSAN, contentType byte 2 = " + contentByte2);

				byte contentByte1 = data[tmpPos + 2];
				if(PSCommon.debug)Log.i(TAG, "- processSAN, contentType byte 1 = " + contentByte1);

				byte contentByte0 = data[tmpPos + 3];
				if(PSCommon.debug)Log.i(TAG, "- processSAN, contentType byte 0 = " + contentByte0);

				byte contentURILen = data[tmpPos + 4];
				if(PSCommon.debug)Log.i(TAG, "- processSAN, contentURILen = " + contentURILen);

				// A bad entry rejects the whole notification, even though URIs from earlier
				// entries are already in mContentURI.
				if (contentURILen < 0 || tmpPos + 5 + contentURILen > data.length) {
					if(PSCommon.debug)Log.e(TAG, "- processSAN, invalid contentURILen = " + contentURILen);
					return 0;
				}

				byte[] contentURIByte = new byte[contentURILen];
				System.arraycopy(data, (tmpPos + 5), contentURIByte, 0, contentURILen);
				mContentURI[i] = new String(contentURIByte);
				if(PSCommon.debug)Log.i("mContentURI["+i+"]", mContentURI[i]);

				if(PSCommon.debug)Log.i(TAG, "- processSAN, contentURI = " + mContentURI);

				tmpPos += (5 + contentURILen);
			}

			// Only this point advances the session, so a rejected notification leaves the state
			// waiting for another SAN.
			mSyncState = STATE_WAIT_FOR_SEND_PKG_1;
			sanProcessEndTime = System.currentTimeMillis();
			sanProcessTime = sanProcessEndTime - sanProcessStartTime;
			if(PSCommon.debug)Log.w(TAG, "SAN process time = "+ sanProcessTime);
		} else {
			result = 0;
		}

		return result;
	}

	/**
	 * Handles the server's reply to package 1. The SyncHdr and Alert statuses must both be present
	 * with a recognised code, or checkStatus throws. This method declares no exceptions, so
	 * CodedException is unchecked and travels out of the Put handler. After that it records the
	 * server alerts, picks the sync mode and starts the source.
	 */
	private int processRecvPackage2(String type,byte[] data) {
		if(PSCommon.debug)Log.i(TAG, "- processRecvPkg2");
		pkg2Start = System.currentTimeMillis();
		recv_pkg2_time = System.currentTimeMillis();
		// PC time for this round is the gap since package 1 was returned.
		pcProcessTime += (recv_pkg2_time - send_pkg1_time);

		int result = 1;

		if (type.equals("application/vnd.syncml+xml")) {
			// new String decodes the payload with the platform default charset.
			MultiStr chunkedResp = new MultiStr(new String(data));
			// server alerts and status are checked together
			checkStatus(chunkedResp, "SyncHdr");
			int RecvAlertCode = checkStatus(chunkedResp, "Alert");
			if(PSCommon.debug)Log.i(TAG, "RecvAlertCode = " + String.valueOf(RecvAlertCode));
			// Runs after both status checks, so a rejected status stops the message before any
			// alert is recorded.
			checkServerAlerts(chunkedResp);

			// a 508 (refresh required) from the PC forces a slow sync
			if(RecvAlertCode == 508){
				mAlertCode = SyncMLDefs.PS_ALERT_CODE_SLOW;
			}else{
				// Uses the alert the server sent for this source's name. If none was sent, or it
				// is not a number, the result is -1, which getNextCmdTag later rejects with a 500.
				mAlertCode = getSourceAlertCode(mSource.getName());
			}
			// The mAlertCode chosen here steers processModifications and getNextCmdTag for the
			// rest of this source's session.
			mSource.startSync(mAlertCode);

			mSyncState = STATE_WAIT_FOR_SEND_PKG_3;
			pkg2End = System.currentTimeMillis();
			deviceProcessTime += (pkg2End - pkg2Start);
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * Handles one incoming package 4 message, which carries the server's changes. Items are parsed
	 * into the three queues. Replace and Delete queues are stored here in full 80-item batches,
	 * and Add items are left to the insert thread. A message that contains Final flushes all
	 * queues and moves to package 5; otherwise the state stays, so more package 4 messages and Get
	 * replies can follow.
	 */
	private int processRecvPackage4(String type,byte[] data) {
		if(PSCommon.debug)  Log.i(TAG, "- processRecvPkg4");
		pkg4Start = System.currentTimeMillis();
		// The first package 4 after package 3 measures PC time from the package 3 send.
		// send_pkg3_time is then zeroed, so later messages measure from the last map reply
		// instead.
		if (send_pkg3_time > 0){
			recv_pkg4_time = System.currentTimeMillis();
			if(PSCommon.debug) Log.e(TAG, "PCC prepare data time = " + (recv_pkg4_time - send_pkg3_time));
			pcProcessTime += (recv_pkg4_time - send_pkg3_time);
			send_pkg3_time = 0;
		}

		if (send_map_time > 0){
			recv_pkg4_time = System.currentTimeMillis();
			pcProcessTime += (recv_pkg4_time - send_map_time);
			if(PSCommon.debug) Log.e(TAG, "PCC send Pkg time = " + (recv_pkg4_time - send_map_time));
		}

		int result = 1;
		if (type.equals("application/vnd.syncml+xml")) {
			// Parsing only queues items; nothing is stored until the batches below or the insert
			// thread pick them up.
			processModifications(new MultiStr(new String(data)));

			// This is back-pressure. Parsing waits in 3 s steps until the insert thread has
			// drained AddItemList to 500 or fewer. With no insert thread running (not started yet,
			// or gone after 10 idle waits) nothing drains it, so there is no wait.
			while(isInsertDBThreadStarted && pauseCounter < 10 && AddItemList.size()>500)
			{
				if(PSCommon.debug) Log.w(TAG, "AddItemList.size() = " + AddItemList.size()+"> 500, pause main thread 3 secs to prevent out of memory.");
				pause.block(3000);
			}
			
			// Added items are written to the DB in batches by a background thread
			if(!isInsertDBThreadStarted){
				// Insert thread: while not stopped and not idle for 10 checks, it stores the
				// oldest 80 queued Add items whenever at least 80 are waiting, and otherwise waits
				// 3 s. Example: 200 queued items are stored as two batches of 80, and 40 wait for
				// more input or for the Final flush.
				new Thread(){ 
					public void run(){  
						
						if(PSCommon.debug) Log.w(TAG,"Insert DB thread started.");
						if(PSCommon.debug) Log.w(TAG,"stopThread = "+stopThread);
						// The thread ends on its own after 10 idle checks in a row, about 30 s
						// without a full batch. A later package 4 does not restart it, because
						// isInsertDBThreadStarted stays true until the next package 1.
						while(!stopThread && pauseCounter < 10){
							if (AddItemList.size() >= amount){	
								synchronized(lock){
									// the final package has flushed the whole list meanwhile
									if (stopThread) break;
									if (PSCommon.debug) Log.w(TAG, "AddItemList.size() = " + AddItemList.size());											
									pauseCounter = 0;
									
									// Copies under the list lock, so processSyncItem can keep
									// appending while the store call runs outside that lock.
									SubList.clear();
									synchronized(AddItemList){
										SubList.addAll(AddItemList.subList(0, amount));
									}
									insertDBStart = System.currentTimeMillis();
									// Results go into the shared statuses and mappings while
									// holding lock. appendStatusTags and appendMapTag are
									// synchronized on the same object, so a message being built
									// never sees a half-added batch.
									mStatusList.addAll(mSource.addSyncItemList(SubList));
									insertDBEnd = System.currentTimeMillis();
									insertDBTime += (insertDBEnd - insertDBStart);
									mMappings.putAll(mSource.getMappings());
									// removeAll drops the copied items by equality, so items
									// appended during the store call stay queued.
									synchronized(AddItemList){
										AddItemList.removeAll(SubList);
									}
								}	
							}else{
								if (PSCommon.debug) Log.w(TAG,"AddItemList.size() < amount, pause 3 secs");
								pauseCounter++;
								pause.block(3000);
							}
						}  
					}  
				}.start(); 
				
				// Set right after start, so the next package 4 does not start a second thread.
				isInsertDBThreadStarted = true;
			}

			// Replace items are stored synchronously, 80 at a time, leaving fewer than 80 for the
			// next message or the Final flush. Example: 170 queued items become two batches with
			// 10 left.
			while(UpdItemList.size() >= amount) 
			{ 
				synchronized(lock) 
				{ 
					if(PSCommon.debug) Log.i(TAG, "UpdItemList.size() = " + UpdItemList.size());

					SubList.clear();
					SubList.addAll(UpdItemList.subList(0, amount));
					updateDBStart = System.currentTimeMillis();
					mStatusList.addAll(mSource.updateSyncItemList(SubList));
					updateDBEnd = System.currentTimeMillis();
					updateDBTime += (updateDBEnd - updateDBStart);
					mMappings.putAll(mSource.getMappings()); 
					UpdItemList.removeAll(SubList);
				}	

			} 
			// Delete items follow the same 80-item rule as Replace items.
			while(DelItemList.size() >= amount) 
			{ 
				synchronized(lock){ 
					if(PSCommon.debug) Log.i(TAG, "DelItemList.size() = " + DelItemList.size());

					SubList.clear();
					SubList.addAll(DelItemList.subList(0, amount));
					deleteDBStart = System.currentTimeMillis();
					mStatusList.addAll(mSource.deleteSyncItemList(SubList));
					deleteDBEnd = System.currentTimeMillis();
					deleteDBTime += (deleteDBEnd - deleteDBStart);
					mMappings.putAll(mSource.getMappings()); 
					DelItemList.removeAll(SubList);

				}	
			}	

			// Wraps the raw bytes again to look for the Final tag.
			MultiStr chunkedResp = new MultiStr(new String(data));
			
			if (XmlUtil.getTagIdx(chunkedResp, TAG_FINAL) != -1) {
				// last package: stop the insert thread and flush the remaining items
				stopThread = true;

				// Flushes whatever is left in all three queues while holding lock, so the insert
				// thread cannot be mid-batch. That thread checks stopThread under the same lock
				// and exits, so no Add item is stored twice.
				synchronized(lock){
					if(AddItemList !=null && AddItemList.size() >0){ 
						if(PSCommon.debug) Log.w(TAG, "Insert the final AddItemList the size = "+AddItemList.size());
						insertDBStart = System.currentTimeMillis();
						// The whole remaining list goes to the store in one call, whatever its
						// size.
						mStatusList.addAll(mSource.addSyncItemList(AddItemList));
						insertDBEnd = System.currentTimeMillis();
						insertDBTime += (insertDBEnd - insertDBStart);
						mMappings.putAll(mSource.getMappings()); 


					} 
					if(UpdItemList !=null && UpdItemList.size() >0){ 
						updateDBStart = System.currentTimeMillis();
						mStatusList.addAll(mSource.updateSyncItemList(UpdItemList));
						updateDBEnd = System.currentTimeMillis();
						updateDBTime += (updateDBEnd - updateDBStart);
						mMappings.putAll(mSource.getMappings()); 
					} 
					if(DelItemList !=null && DelItemList.size() > 0){ 
						deleteDBStart = System.currentTimeMillis();
						mStatusList.addAll(mSource.deleteSyncItemList(DelItemList));
						deleteDBEnd = System.currentTimeMillis();
						deleteDBTime += (deleteDBEnd - deleteDBStart);
						mMappings.putAll(mSource.getMappings()); 
					} 
				}	

				// The next Get sends package 5 with the statuses and mappings gathered from this
				// flush.
				mSyncState = STATE_WAIT_FOR_SEND_PKG_5;

			} else {
				mSyncState = STATE_WAIT_FOR_RECV_PKG_4;
			}
			
			pkg4End = System.currentTimeMillis();
			deviceProcessTime += (pkg4End - pkg4Start);
		}
		else {
			result = 0;
		}
		return result;
	}


	/**
	 * Handles the server's answer to package 5 and closes this source's session. The SyncHdr
	 * status must be acceptable or checkStatus throws, but the finally block still clears the
	 * tracking table, logs the timings and broadcasts sync_end.
	 */
	private int processRecvPackage6(String type,byte[] data) {
		if(PSCommon.debug) Log.i(TAG, "- processRecvPkg6");
		pkg6Start = System.currentTimeMillis();
		recv_pkg6_time = System.currentTimeMillis();
		// PC time runs from the moment sendPackage5 returned, even when that package was null.
		pcProcessTime += (recv_pkg6_time - send_pkg5_time);

		int result = 1;
		try {
			if (type.equals("application/vnd.syncml+xml")) {
				MultiStr chunkedResp = new MultiStr(new String(data));
				// Only the SyncHdr status is checked; the rest of this message is not parsed.
				checkStatus(chunkedResp, "SyncHdr");

				// NOTE: we consider the sync process over when client confirms last
				// map message with 200 status response, server does not need to send
				// another package.
				mSyncState = STATE_FINAL;
				// The next anchor becomes the last sync time only after a good reply, and a
				// nonzero last sync time makes the next package 1 for this source ask for fast
				// sync.
				mSource.setLastSyncTime(mSource.getNextSyncTime());
				mSource.stopSync();
			} else {
				result = 0;
			}
		} catch (Throwable t){
			throw t;
		} finally {
			// Runs whether or not the reply was accepted.
			ResetTrackingTable();
			
			if(mSource.getName().equals("Contacts")){
			}else if(mSource.getName().equals("Calendar")){
			}
			syncEndTime = System.currentTimeMillis();
			pkg6End = System.currentTimeMillis();
			// sanProcessTime counts toward the first source's totals only and is then zeroed. With
			// a 50 ms SAN and a session from 1000 to 6000 ms, the total is 5050 ms, while a second
			// source from the same SAN gets just its own span.
			if (sanProcessTime>0){//error state, add sanProcessTime to syncTime and clear it.
				totalSyncTime = sanProcessTime + (syncEndTime - syncStartTime);
				deviceProcessTime += (sanProcessTime + (pkg6End - pkg6Start));
				sanProcessTime = 0;
			}else{ 
				totalSyncTime = syncEndTime - syncStartTime;
				deviceProcessTime += (pkg6End - pkg6Start);
			}
			
			
			if(PSCommon.debug) Log.w(TAG, "- Total sync time = "+totalSyncTime);
			if(PSCommon.debug) Log.w(TAG, "- Insert DB time = "+insertDBTime);
			if(PSCommon.debug) Log.w(TAG, "- Update DB time = "+updateDBTime);
			if(PSCommon.debug) Log.w(TAG, "- Delete DB time = "+deleteDBTime);
			if(PSCommon.debug) Log.w(TAG, "- PC process time = "+pcProcessTime);
			if(PSCommon.debug) Log.w(TAG, "- Device process time = "+deviceProcessTime);
			mContext.sendBroadcast(new Intent("psclient.intent.action.sync_end"));

		}
		return result;
	}

	/**
	 * Deletes the tracking rows marked deleted, then sets _add, _modify and _syncing to 0 and
	 * _guid to the text null on every remaining row, since the update has no selection. Sources
	 * other than Contacts and Calendar are left alone.
	 */
	void ResetTrackingTable(){
		// Clear rows marked as deleted and reset the tracking flags after the sync
		if(mSource.getName().equalsIgnoreCase("Contacts"))
		{
			mContext.getContentResolver().delete(Uri.parse("content://com.android.contacts/pcscTracking"), "_delete=1", null);

			ContentValues contactvalues = new ContentValues();
			contactvalues.put("_guid", "null");
			contactvalues.put("_add", 0);
			contactvalues.put("_modify", 0);
			contactvalues.put("_syncing", 0);
			mContext.getContentResolver().update(Uri.parse("content://com.android.contacts/pcscTracking"), contactvalues, null, null);
		}
		else if(mSource.getName().equalsIgnoreCase("Calendar"))
		{
			mContext.getContentResolver().delete(Calendar.PCSC_TRACKING_URI, "_delete=1", null);
			ContentValues calendarvalues = new ContentValues();
			calendarvalues.put("_guid", "null");
			calendarvalues.put("_add", 0);
			calendarvalues.put("_modify", 0);
			calendarvalues.put("_syncing", 0);
			mContext.getContentResolver().update(Calendar.PCSC_TRACKING_URI, calendarvalues, null, null);
		}

	}

	/**
	 * Parses one server message. It checks the SyncML root, takes MsgID from SyncHdr along with
	 * the SyncBody and, unless the source sends one way or refreshes from the client, handles the
	 * Sync and its Add, Replace and Delete commands. It then applies every Status in the body.
	 * Returns true when a Sync tag was found.
	 */
	private boolean processModifications(MultiStr modifications) {
		if(PSCommon.debug)Log.i(TAG, "- processModifications");
		boolean ret = false;

		MultiStr bodyTag = null;
		MultiStr syncHdr;
		MultiStr msgId;
		try {
			// A missing SyncML root, or a header or body that cannot be parsed, aborts the message
			// with CodedException 500.
			if(XmlUtil.getTagIdx(modifications, "SyncML") == -1) {
				if (PSCommon.debug) Log.e(TAG, "Invalid message from server.");
				throw new CodedException (500, "Invalid message from server.");
			}
			syncHdr = XmlUtil.getTagValue(modifications, "SyncHdr");
			msgId = XmlUtil.getTagValue(syncHdr, "MsgID");
			bodyTag = XmlUtil.getTagValue(modifications, "SyncBody");
		} catch (XmlException e) {
			if (PSCommon.debug) Log.e(TAG, "[processModification] error parsing message: " + e);
			throw new CodedException (500, "Error parsing message: " + e.getMessage());
		}

		// getTagValues takes a Vector of fragments, so the body is wrapped in a one-element
		// Vector.
		Vector xmlBody = new Vector(1);
		xmlBody.addElement(bodyTag);

		MultiStr command;
		String [] cmdNames = new String [] {"Add","Replace","Delete"};
		int count;
		int c,i;
		Vector cmdTags;
		//it does not need to process <Sync> command if mAlertCode is 202 or 203. (slow sync from server)
		if(mAlertCode!=SyncMLDefs.PS_ALERT_CODE_ONE_WAY_FROM_CLIENT &&
			mAlertCode!=SyncMLDefs.PS_ALERT_CODE_REFRESH_FROM_CLIENT){
			try {
				if(XmlUtil.getTagIdx(bodyTag, "Sync") != -1) {
					ret = true;
					processSyncCommand(msgId, bodyTag);
					// Commands are handled by type: all Adds first, then Replaces, then Deletes,
					// so the queues fill in that order rather than in message order.
					for (c = 0; c < cmdNames.length; c++) {
						count = 0;
						if (PSCommon.debug) Log.d(TAG, "[processModification] processing " + cmdNames[c] + " commands");
						cmdTags = XmlUtil.getTagValues(xmlBody, cmdNames[c]);
						int l = cmdTags.size();
						for(i = 0; i < l; i++) {					
							command = (MultiStr)cmdTags.elementAt(i);
							count += processCommand(msgId, cmdNames[c], command);
						}
						if (PSCommon.debug) Log.i(TAG, cmdNames[c] + ": " + count + " items processed");
					}
				}
			} catch (XmlException e) {
				// A parse error here skips the remaining commands, but the statuses below are
				// still applied.
				if (PSCommon.debug) Log.e(TAG, "[processModification] error parsing command: " + e );
			}
		}
		try {
			cmdTags = XmlUtil.getTagValues(xmlBody, "Status");
			int l = cmdTags.size();
			for(i = 0; i < l; i++) {
				SyncStatus status = SyncStatus.parse((MultiStr)cmdTags.elementAt(i));
				if (status != null) {
					String cmd = status.getCommand();
					if (PSCommon.debug) Log.d(TAG, "[processModification] processing Status for <" + cmd + "> command.");
					// For SyncHdr and Sync, 506 is rethrown with its own code and anything outside
					// 200 to 299 as 500. Any other command's status is passed to the source for
					// each listed item key, or by its reference when it lists no items.
					if (cmd.equals("SyncHdr") || cmd.equals("Sync")) {
						if (status.getCmdStatus() == 506) {
							String msg = "Server responded " + status.getCmdStatus() + " to command " + cmd +
							" [" + status.getStatusDataMsg()  + "]";
							if (PSCommon.debug) Log.e(TAG, msg);
							throw new CodedException(506, msg);
						}
						else if (status.getCmdStatus() < 200 || status.getCmdStatus() >= 300) {
							//Throw exception here ... all commands should be at least 200..
							String msg = "Server responded " + status.getCmdStatus() + " to command " + cmd +
							" [" + status.getStatusDataMsg()  + "]";
							if (PSCommon.debug) Log.e(TAG, msg);
							throw new CodedException(500, msg);
						}
					} else {
						String[] items = status.getItemKeys();
						int code = status.getCmdStatus();
						if (items != null) {
							int n = items.length;
							for(int j = 0; j < n; j++) {
								mSource.setSyncItemStatus(items[j], code);
							}
						} else {
							mSource.setSyncItemStatus(status.getReference(), code);
						}
					}
				} else {
					if (PSCommon.debug) Log.e(TAG, "[processModification] error in Status command.");
				}
			}
		} catch (XmlException e) {
			e.printStackTrace();
			if (PSCommon.debug) Log.e(TAG, "[processModification] error parsing status: " + e.toString());
		}

		return ret;
	}


	/**
	 * Handles one Add, Replace or Delete element. It requires a CmdID, takes the command's Type as
	 * the MIME type (or the source type when there is none), and passes each Item to
	 * processSyncItem. Returns the number of items seen, including ones dropped for having no
	 * content.
	 */
	private int processCommand(MultiStr msgRef, String cmdName, MultiStr command) throws CodedException {
		if(PSCommon.debug) Log.d(TAG, "- [processCommand]");
		MultiStr cmdId;
		try {
			cmdId = XmlUtil.getTagValue(command, "CmdID");
		} catch (XmlException e) {
			if (PSCommon.debug) Log.e(TAG, "[processCommand] Invalid command Id from server: " + command);
			e.printStackTrace();
			throw new CodedException (500, "Invalid command from server.");
		}

		SyncMLCmd cmd = new SyncMLCmd(cmdName, cmdId.toString());
		try {
			String itemType = null;
			int pos = 0;
			// Checking getTagIdx first lets a command without Type fall back quietly instead of
			// raising.
			pos = XmlUtil.getTagIdx(command, "Type");
			if (pos != -1) {
				try {
					itemType = XmlUtil.getTagValue(command, "Type").toString();
				} catch(XmlException xe) {
					xe.printStackTrace();
					if (PSCommon.debug) Log.e(TAG, "Error parsing item type, using default for source.");
				}
			}
			if (itemType != null) {
				cmd.setMimeType(itemType);
			} else {
				cmd.setMimeType(mSource.getSrcType());
			}

			Vector itemTags = XmlUtil.getTagValues(command, "Item");
			int i;
			int len = itemTags.size();
			SyncStatus status;
			for(i = 0; i < len; i++) {
				status = processSyncItem(cmd, (MultiStr)itemTags.elementAt(i), msgRef);
				// Statuses for Add, Replace and Delete items are not queued here: storing them does.
				if (!cmd.getName().equals("Add") && !cmd.getName().equals("Delete") && !cmd.getName().equals("Replace")) {
					status.setMessageRef(msgRef.toString());
					mStatusList.addElement(status);
				}
			}
			return i;
		} catch (XmlException xe) {
			xe.printStackTrace();
			if (PSCommon.debug) Log.e(TAG, "[processCommand] Parse error: " + xe.toString());
			throw new CodedException (500, "Error processing command:" + cmdName +
					" in message " + msgRef);
		}
	}

	/**
	 * Builds a SyncItem and queues it. Add and Replace items need content and Delete items need a
	 * key, otherwise they are dropped. The returned SyncStatus is filled only for other command
	 * names.
	 */
	private SyncStatus processSyncItem(SyncMLCmd cmd, MultiStr xmlItem, MultiStr MsgRef)
	throws CodedException {
		if(PSCommon.debug) Log.d(TAG, "- [processSyncItem]");
		int status = 0;
		SyncItem item = null;
		String guid = null;
		String cmdTag = cmd.getName();

		if (cmdTag.equals("Add")){
			item = getItem('N', cmd, xmlItem);
			guid = new String(item.getItemKey());
			if(PSCommon.debug) Log.d(TAG, "- [processSyncItem] item guid = " + guid);
			if (item.getItemContent() != null) {
				item.setMessageRef(MsgRef);
				// AddItemList is the only queue shared with the insert thread, hence its lock.
				synchronized(AddItemList) {
					AddItemList.add(item);
				}
			}
		} else if (cmdTag.equals("Replace")) {
			item = getItem('U', cmd, xmlItem);
			if (item.getItemContent() != null) {
				item.setMessageRef(MsgRef);
				UpdItemList.add(item);
			}
		} else if (cmdTag.equals("Delete")) {
			item = getItem('D', cmd, xmlItem);
			guid = item.getItemKey();
			if (guid != null) {
				item.setMessageRef(MsgRef);
				DelItemList.add(item);
			}
		} else {
			if (PSCommon.debug) Log.e(TAG, "[processItem] Invalid command: " + cmd.toString());
		}
		SyncStatus ret = new SyncStatus();
		if (!cmdTag.equals("Add") && !cmdTag.equals("Delete") && !cmdTag.equals("Replace")) {
			ret.setCommand(cmdTag);
			ret.setCommandRef(cmd.getCmdId());
			if (guid != null) {
				ret.setSourceRef(guid);
			} else {
				ret.setTargetRef(item.getItemKey());
			}
			ret.setCmdStatus(status);
		}
		return ret;
	}

	/**
	 * Reads LocURI (required), TargetParent LocURI (optional) and Data from one Item. Data is
	 * decoded by the item's own Format list; failing that, by the source encoding unless it is
	 * none; failing that, it is taken as escaped XML text and encoded to UTF-8. Any decoding or
	 * parse error leaves the content null, which makes processSyncItem drop Add and Replace items.
	 */
	private SyncItem getItem(char state, SyncMLCmd cmd, MultiStr xmlItem) throws CodedException {
		String key;
		String parent = null;
		byte[] content = null;

		try {
			key = XmlUtil.getTagValue(xmlItem, "LocURI").toString();
		} catch (XmlException e) {
			if (PSCommon.debug) Log.e(TAG, "[getItem] Invalid item key from server: " + xmlItem);
			e.printStackTrace();
			throw new CodedException (500, "Invalid item key from server.");
		}
		if (XmlUtil.getTagIdx(xmlItem, "TargetParent") > 0) {
			try {
				parent = XmlUtil.getTagValue(XmlUtil.getTagValue(xmlItem, "TargetParent"), "LocURI").toString();
			} catch (XmlException e) {
				if (PSCommon.debug) Log.e(TAG, "[getItem] Invalid item parent from server: " + e.toString());
				throw new CodedException (500, "Invalid item parent from server.");
			}
		}

		if (XmlUtil.getTagIdx(xmlItem, "Data") != -1) {
			try {		
				String data = XmlUtil.getTagValue(xmlItem, "Data").toString();
				// Example: an Item whose Format is b64 has its Data text base64-decoded before it
				// is stored.
				String[] formatList = processFormat(xmlItem);
				if (formatList != null) {
					content = decodeItemData(formatList, data.getBytes());
				} else {
					if (!mSource.getSrcEncoding().equals("none")) {
						formatList = processFormat(new MultiStr(mSource.getSrcEncoding()));
						content = decodeItemData(formatList, data.toString().getBytes());
					} else {
						content = XmlUtil.unescapeChXml(data).getBytes("UTF-8");
					}
				}
			} catch (UnsupportedEncodingException uee) {
				uee.printStackTrace();
				if (PSCommon.debug) Log.e(TAG, "[getItem] Can't decode content for item: " + key);
				content = null;
			} catch (XmlException xe) {
				xe.printStackTrace();
				if (PSCommon.debug) Log.e(TAG, "[getItem] Can't parse data tag for item: " + key);
				content = null;
			} catch (Exception ge) {
				ge.printStackTrace();
				if (PSCommon.debug) Log.e(TAG, "[getItem] Unknown exception for item: " + key);
				content = null;
			}
		}
		// State N, U or D marks the item as coming from Add, Replace or Delete.
		return new SyncItem(key, cmd, state, parent, content);
	}

	/**
	 * Undoes the listed formats from last to first. b64 is base64-decoded, des or 3des makes the
	 * whole result null, and any other name is ignored. Example: [b64] returns the decoded bytes,
	 * while [b64, des] returns null before b64 is reached. Null formats or data are returned
	 * unchanged.
	 */
	private byte[] decodeItemData(String[] formats, byte[] data) throws UnsupportedEncodingException {
		if (formats != null && data != null) {
			String currentDecodeType;
			int count = formats.length - 1;
			while (count >= 0) {
				currentDecodeType = formats[count];

				if (currentDecodeType.equals("b64")) {
					data = Base64.decode(data, Base64.DEFAULT);
				}else if (currentDecodeType.equals("des")) {
					return null;
				}else if (currentDecodeType.equals("3des")) {
					return null;
				}
				count--;
			}
		}
		return data;
	}

	/**
	 * Returns the Format value split on semicolons, or null when there is no Format tag or it
	 * cannot be parsed; b64;des gives [b64, des].
	 */
	private String[] processFormat(MultiStr xml) {
		String[] ret = null;
		try {
			if (XmlUtil.getTagIdx(xml, "Format") != -1) {
				MultiStr format = XmlUtil.getTagValue(xml, "Format");
				if (format != null && !format.equals("")) {
					ret = format.toString().split(";");
				}
			}
		} catch(XmlException e) {
			if (PSCommon.debug) Log.e(TAG, "[processFormat] Error parsing format from server: " + xml + ". Ignoring it.");
			e.printStackTrace();
		}
		return ret;
	}


	/**
	 * Checks the Sync command against the current source and queues its Status; the status gets
	 * its CmdID later, from appendStatusTags. NumberOfChanges is only logged.
	 */
	private void processSyncCommand(MultiStr msgRef, MultiStr command) throws CodedException {
		String cmdId;
		String locuri;

		try {
			MultiStr sync = XmlUtil.getTagValue(command, "Sync");
			cmdId = XmlUtil.getTagValue(sync, "CmdID").toString();
			locuri = XmlUtil.getTagValue(XmlUtil.getTagValue(command, "Target"), "LocURI").toString();
		} catch(XmlException e) {
			if (PSCommon.debug) Log.e(TAG, "[processModification] Invalid Sync command: " + e.toString());
			e.printStackTrace();
			throw new CodedException (500, "Invalid Sync command from server.");
		}

		// Exact, case-sensitive match against the source name; any other target ends the message
		// with CodedException 500.
		if (!locuri.equals(mSource.getName())) {
			if (PSCommon.debug) Log.e(TAG, "[processModification] Invalid uri: '" + locuri +
					"' for source: '" + mSource.getName() + "'");
			throw new CodedException (500, "Invalid source to sync: " + locuri);
		}
		try {
			if (XmlUtil.getTagIdx(command, "NumberOfChanges") > 0) {
				MultiStr nc_val = XmlUtil.getTagValue(command, "NumberOfChanges");
				int nc = Integer.parseInt(nc_val.toString());
				if (PSCommon.debug) Log.i(TAG, "Number of changes from server: " + nc);
			}
		} catch (XmlException xe) {
			xe.printStackTrace();
			if (PSCommon.debug) Log.e(TAG, "Error parsing NumberOfChanges, ignoring it.");
		}

		SyncStatus status = new SyncStatus();
		status.setMessageRef(msgRef.toString());
		status.setCommandRef(cmdId.toString());
		status.setCommand("Sync");
		status.setTargetRef(mSource.getName());
		status.setSourceRef(mSource.getSrcUri());
		mStatusList.addElement(status);
	}

	/**
	 * Returns the server alert for a source as an int, or -1 when none was recorded or it is not
	 * numeric; parseInt on a missing (null) entry throws and lands in the catch.
	 */
	private int getSourceAlertCode(String sourceURI) {
		int result;
		try {
			String alert = (String) mSvrAlerts.get(sourceURI);
			result = Integer.parseInt(alert);
		} catch (Throwable t) {
			t.printStackTrace();
			if (PSCommon.debug) Log.e(TAG, "ERROR: unrecognized server alert code " +
					"("+mSvrAlerts.get(sourceURI)+") for " + sourceURI.toString());
			result = -1;
		}
		return result;
	}

	/**
	 * Walks every Alert in the SyncBody and records each Item's Target LocURI with the Alert's
	 * Data code in mSvrAlerts. serverAlertCmdID and serverNextSyncAnchor keep the values from the
	 * last Alert and Item seen. Any parse error rejects the message with CodedException 500.
	 */
	private void checkServerAlerts(MultiStr msg) throws CodedException {
		if(PSCommon.debug) Log.i(TAG, "- checkServerAlerts");
		try {
			Vector syncTag = XmlUtil.getTagValues(msg, "SyncML");
			Vector syncBody = XmlUtil.getTagValues(syncTag, "SyncBody");
			Vector alertTags = XmlUtil.getTagValues(syncBody, "Alert");
			int l = alertTags.size();
			for(int i = 0; i < l; i++) {
				MultiStr alert = (MultiStr)alertTags.elementAt(i); 
				serverAlertCmdID = XmlUtil.getTagValue(alert, "CmdID").toString();
				MultiStr code = XmlUtil.getTagValue(alert, "Data");
				Vector items = XmlUtil.getTagValues(alert, "Item");
				int m = items.size();
				for(int j = 0; j < m; j++) {
					MultiStr target = (MultiStr)items.elementAt(j);
					MultiStr uri = XmlUtil.getTagValue(target, "Target");
					MultiStr locuri = XmlUtil.getTagValue(uri, "LocURI");
					if(PSCommon.debug) Log.i(TAG, "The server alert code for " + locuri + " is " + code);
					// A repeated target LocURI overwrites the earlier alert code.
					mSvrAlerts.put(locuri.toString(), code.toString());
					MultiStr meta = XmlUtil.getTagValue(target, "Meta");
					MultiStr anchor = XmlUtil.getTagValue(target, "Anchor");
					MultiStr next = XmlUtil.getTagValue(target, "Next");
					serverNextSyncAnchor = next.toString();
				}
			}
		} catch (XmlException xe) {
			if (PSCommon.debug) Log.e(TAG, "checkServerAlerts: error parsing server alert " + msg);
			xe.printStackTrace();
			throw new CodedException (500, "Invalid alert from server.");
		}
	}

	/**
	 * Returns the code of the first Status whose Cmd equals statusOf. Codes 200, 212, 401, 403,
	 * 404, 503, 506 and 508 are returned as they are, any other code throws CodedException 500,
	 * and no matching Status also throws 500. When the SyncML structure itself cannot be parsed,
	 * it returns -1 without throwing.
	 */
	private int checkStatus(MultiStr msg, String statusOf) throws CodedException {
		if(PSCommon.debug) Log.i(TAG, "- checkStatus" + statusOf);
		Vector statusTags = null;
		int result = -1;
		try {
			Vector syncTag = XmlUtil.getTagValues(msg, "SyncML");
			Vector syncBody = XmlUtil.getTagValues(syncTag, "SyncBody");
			statusTags = XmlUtil.getTagValues(syncBody, "Status");
		} catch (XmlException xe) {
			xe.printStackTrace();
			if (PSCommon.debug) Log.e(TAG, "checkStatus: error parsing server status " + msg);
			return result;
		}

		int l = statusTags.size();
		for(int i = 0; i < l; i++) {
			MultiStr tag = (MultiStr)statusTags.elementAt(i);
			SyncStatus status = SyncStatus.parse(tag);
			// Statuses for other commands, or ones that fail to parse, are skipped.
			if (status != null && statusOf.equals(status.getCommand())) {
				switch (status.getCmdStatus()) {
				case 200:
					result = 200;
					break;
				case 212:
					if(PSCommon.debug) Log.i(TAG, "Authentication accepted by the server.");
					result = 212;
					break;
				case 401:
					if(PSCommon.debug) Log.e(TAG, "SyncMLStatus.INVALID_CREDENTIALS!");
					result = 401;
					break;
				case 403:
					if(PSCommon.debug) Log.e(TAG, "SyncMLStatus.FORBIDDEN!");
					result = 403;
					break;
				case 404:
					if(PSCommon.debug) Log.e(TAG, "SyncMLStatus.NOT_FOUND!");
					result = 404;
					break;	
				case 503:
					if(PSCommon.debug) Log.e(TAG, "SyncMLStatus.SERVER_BUSY!");
					result = 503;
					break;
				case 506:
					if(PSCommon.debug) Log.e(TAG, "SyncMLStatus.PROCESSING_ERROR!");
					result = 506;
					break;
				case 508:
					// This is a managed condition, we do not throw an exception.
					if(PSCommon.debug) Log.i(TAG, "Refresh required by server.");
					result = 508;
					break;

				default:
					throw new CodedException (500, "Error from server: " +
							status.getCmdStatus());
				}
				// Leaves the loop after the first matching Status, so later ones for the same
				// command are ignored.
				break;
			}
		}
		// Reaching here with -1 means no Status matched; the earlier -1 return is only for a parse
		// failure.
		if (result == -1) {
			if (PSCommon.debug) Log.e(TAG, "checkStatus: can't find Status in " + statusOf +
			" in server response");
			throw new CodedException (500, "Status Tag for " + statusOf +
					" not found in server response");
		}
		return result;
	}

	/**
	 * Native bridge to the OBEX wrapper library that run loads: initialising, starting and
	 * stopping the server, cleanup, and sending a message.
	 */
	private native int nativeStopServer();
	private native int nativeStartServer();
	private native int nativeInit();
	private native String nativeSendMessage(String message);
	private native void nativeCleanUp();

	/*******************************************************************************
	 * Implementation on Obex Server Package 1 ~ 6, Start
	 *******************************************************************************/
	private String onGetCapabilityResponse() {
		if(PSCommon.debug) Log.i(TAG, "> onGetCapabilityResponse");

		// Builds the OBEX capability document: model, device ID and build number come from
		// ObexService, and each of the four folder-browsing entries lists the fixed /sdcard
		// folder.
		StringBuffer response = new StringBuffer();
		response.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		response.append("<!DOCTYPE Capability SYSTEM \"obex-capability.dtd\">");
		response.append("<Capability Version=\"1.0\">");
		response.append("<General><Manufacturer>HTC</Manufacturer>");
		response.append("<Model>"+ ObexService.mModel  +"</Model>");
		response.append("<SN>" + ObexService.mDevID + "</SN>");
		response.append("<SW Version=\"" + ObexService.mBuildNumber	+ "\" Date=\"20R1ED001TTTT\"/>");
		response.append("<Language>EN</Language>");
		response.append("<Memory><MemType>DEV</MemType>");
		response.append("<Location>/SD Card</Location>");
		response.append("</Memory>");
		response.append("</General>");
		response.append("<Service>");
		response.append("<Name>Folder-Browsing</Name>");
		response.append("<UUID>F9EC7BC4-953c-11d2-984E-525400DC9E09</UUID>");
		response.append("<Version>1.0</Version>");
		response.append("<Object><Type>x-obex/folder-listing</Type>");
		response.append("</Object>");
		response.append("<Ext><XNam>Pictures</XNam>");
		response.append("<XVal>Folder=/sdcard</XVal>");
		response.append("<XVal>MemType=DEV</XVal>");
		response.append("</Ext>");
		response.append("<Ext><XNam>Videos</XNam>");
		response.append("<XVal>Folder=/sdcard</XVal>");
		response.append("<XVal>MemType=DEV</XVal>");
		response.append("</Ext>");
		response.append("<Ext><XNam>Sounds</XNam>");
		response.append("<XVal>Folder=/sdcard</XVal>");
		response.append("<XVal>MemType=DEV</XVal>");
		response.append("</Ext>");
		response.append("<Ext><XNam>Others</XNam>");
		response.append("<XVal>Folder=/sdcard</XVal>");
		response.append("<XVal>MemType=DEV</XVal>");
		response.append("</Ext>");
		response.append("</Service>");
		response.append("</Capability>");

		if(PSCommon.debug) Log.i(TAG, "< onGetCapabilityResponse");
		return response.toString();
	}

	/**
	 * Appends one XVal Folder entry per string in folders, in list order.
	 */
	private void appendFolderName(StringBuffer response, ArrayList folders ){
		int size = folders.size();
		for(int i=0; i<size; i++){
			response.append("<XVal>Folder=").append((String)folders.get(i)).append("</XVal>");
		}
	}

	/**
	 * Sets hidden to 0 on the calendar row with ID 1; sendPackage1 calls it whenever AGENDA is
	 * selected.
	 */
	void setCalSyncFlag(){
		Uri uri = ContentUris.withAppendedId(Calendar.Calendars.CONTENT_URI, 1);
		ContentValues values= new ContentValues();
		values.put("hidden", 0);
		service.getContentResolver().update(uri, values, null, null);
	}



	/**
	 * Starts one source's session. It clears the insert-thread flags and all timers and picks the
	 * next source from the SAN list. It returns package 1: a SyncHdr with MsgID 1, an Alert asking
	 * for slow sync if this source has never synced and fast sync otherwise, the device info Put,
	 * and Final. The state then waits for package 2.
	 */
	private String sendPackage1() {
		isInsertDBThreadStarted = false;
		stopThread = false;

		syncStartTime = 0;
		syncEndTime = 0;
		totalSyncTime = 0;
		insertDBStart = 0;
		insertDBEnd = 0;
		insertDBTime = 0;
		updateDBStart = 0;
		updateDBEnd = 0;
		updateDBTime = 0;
		deleteDBStart = 0;
		deleteDBEnd = 0;
		deleteDBTime = 0;
		send_pkg1_time = 0;
		recv_pkg2_time = 0;
		send_pkg3_time = 0;
		send_map_time = 0;
		recv_pkg4_time = 0;
		send_pkg5_time = 0;
		recv_pkg6_time = 0;
		pcProcessTime = 0;
		deviceProcessTime= 0;

		pkg1Start = 0;
		pkg1End = 0 ;
		pkg2Start = 0 ;
		pkg2End = 0 ;
		pkg3Start = 0 ;
		pkg3End = 0 ;
		pkg4Start = 0 ;
		pkg4End = 0 ;
		pkg5Start = 0 ;
		pkg5End = 0 ;
		pkg6Start = 0 ;
		pkg6End = 0 ;
		pauseCounter = 0;

		syncStartTime = System.currentTimeMillis(); 
		pkg1Start = System.currentTimeMillis(); 
		if(PSCommon.debug)Log.i(TAG, "> sendPackage1");
		// Each package 1 uses up one URI: with CONTACTS then AGENDA in the SAN, the first session
		// syncs contacts and the one after package 6 syncs the calendar. An unrecognised URI, or a
		// list already used up, leaves mSource as it was.
		if(CurContentUriIndex<mContentURI.length)
		{
			if(mContentURI[CurContentUriIndex].equals("CONTACTS")){

				mContactSyncSource = null;
				// A new source object is built for every session of this source.
				mContactSyncSource = new ContactSyncSource(new ContactSrcConfig(service), service);

				mSource = mContactSyncSource;
				if(PSCommon.debug) Log.d(TAG, "Contact Sync");
			}
			else if(mContentURI[CurContentUriIndex].equals("AGENDA")){

				mCalendarSyncSource = null;
				mCalendarSyncSource = new CalendarSyncSource(new CalendarSrcConfig(service), service);

				mSource = mCalendarSyncSource;
				this.setCalSyncFlag();
				if(PSCommon.debug) Log.d(TAG, "Calendar Sync");
			}

			CurContentUriIndex++;

		}


		// The session ID is the current time in milliseconds, and this source's next anchor is set
		// to the current time and sent in the Alert.
		mSessionID = String.valueOf(System.currentTimeMillis());
		mSource.setNextSyncTime(System.currentTimeMillis());

		StringBuffer ret = new StringBuffer("<SyncML>\n");
		StringBuffer tags = new StringBuffer();
		tags.append("<Meta><MaxMsgSize>").append(mDevConfig.maxMsgSize)
		.append("</MaxMsgSize></Meta>\n");

		// resetMsgID starts the message numbering at 1 for each source session.
		ret.append(prepareSyncHeader(mSessionID, resetMsgID(), ObexService.mDevID, mSvrID, tags.toString()));
		// A last sync time of 0 means this source has never completed a session, which forces slow
		// sync.
		int syncMode = SyncMLDefs.PS_ALERT_CODE_SLOW;
		if (mSource.getLastSyncTime() != 0) {
			syncMode = SyncMLDefs.PS_ALERT_CODE_FAST;
		}

		// Package 1 is a single message, so it always carries Final.
		ret.append("<SyncBody>\n")
		.append(createAlerts(mSource, syncMode));
		ret.append(createPut(mDevConfig));
		ret.append("<Final/>").append("</SyncBody>\n");
		ret.append("</SyncML>\n");

		// Fast-mode sending begins with Add commands.
		nextState(STATE_SENDING_ADD);
		mSyncState = STATE_WAIT_FOR_RECV_PKG_2;

		if(PSCommon.debug) Log.i(TAG, "< sendPackage1");
		send_pkg1_time = System.currentTimeMillis();
		pkg1End = System.currentTimeMillis();
		deviceProcessTime += (pkg1End - pkg1Start);
		return ret.toString();
	}

	/**
	 * Builds one package 3 message. It acknowledges the server's SyncHdr, and on the first message
	 * also its Alert, then sends queued statuses and mappings and as many of the source's changes
	 * as fit. Package 3 spans several Get calls until the source runs out, and only the last
	 * message carries Final.
	 */
	private String sendPackage3() {
		if(PSCommon.debug) Log.i(TAG, "> sendPackage3");
		pkg3Start = System.currentTimeMillis(); 
		// Cleared so that only this message's prepareSyncTag can end the package.
		isCurSourceItemNull = false;
		StringBuffer response = new StringBuffer("<SyncML>");

		String meta = "<Meta><MaxMsgSize>" + mDevConfig.maxMsgSize +
		"</MaxMsgSize></Meta>\n";
		// Example: the first package 3 after package 1 raises MsgID to 2, so the check below adds
		// the Alert status and MsgRef is 1.
		String syncHdr = prepareSyncHeader(mSessionID, getNextMsgID(), ObexService.mDevID, mSvrID, meta);
		response.append(syncHdr);

		response.append("<SyncBody>\n");

		// The reply refers to the message ID one below the one just taken.
		int msgIdRef = mCurClientMsgID - 1;

		response.append("<Status>\n")
		.append("<CmdID>").append(resetCmdID()).append("</CmdID>\n")
		.append("<MsgRef>"+ msgIdRef +"</MsgRef><CmdRef>0</CmdRef>\n")
		.append("<Cmd>SyncHdr</Cmd>\n")
		.append("<TargetRef>").append(ObexService.mDevID).append("</TargetRef>\n")
		.append("<SourceRef>").append(mSvrID).append("</SourceRef>\n")
		.append("<Data>200</Data>\n")
		.append("</Status>\n");
		// mCurClientMsgID is 2 only on the first package 3 after package 1, so the Alert is
		// acknowledged once, with the anchor the server sent.
		if(mCurClientMsgID == 2)
		{// append status of alert to package 3
			response.append("<Status>\n")
			.append("<CmdID>").append(getNextCmdID()).append("</CmdID>\n")
			.append("<MsgRef>1</MsgRef><CmdRef>"+ serverAlertCmdID +"</CmdRef><Cmd>Alert</Cmd>\n")
			.append("<TargetRef>").append(mSource.getName()).append("</TargetRef>\n")
			.append("<SourceRef>").append(mSource.getSrcUri()).append("</SourceRef>\n")
			.append("<Data>200</Data>\n")
			.append("<Item>\n")
			.append("<Data>\n")
			.append("<Anchor xmlns=\"syncml:metinf\"><Next>").append(serverNextSyncAnchor).append("</Next></Anchor>\n")
			.append("</Data>\n")
			.append("</Item>\n")
			.append("</Status>\n");
		}
		// Statuses and mappings from items stored since the last message go out before this
		// message's own changes.
		appendStatusTags(response);
		appendMapTag(response);

		// The length already written is passed in, so the Sync tag fills only what is left of
		// maxMsgSize.
		response.append(prepareSyncTag(response.length()));

		// no more items to send: clear the pending lists and finish this package
		if (isCurSourceItemNull) {
			synchronized (AddItemList) {
				AddItemList.clear();
			}
			DelItemList.clear();
			UpdItemList.clear();
			
			// Final moves the state to waiting for package 4; without it, the state stays and the
			// next Get builds another package 3.
			response.append("<Final/>\n");
			mSyncState = STATE_WAIT_FOR_RECV_PKG_4;
		} else {
			mSyncState = STATE_WAIT_FOR_SEND_PKG_3;
		}
		response.append("</SyncBody></SyncML>");
		
		if(PSCommon.debug) Log.i(TAG, "< sendPackage3");
		send_pkg3_time = System.currentTimeMillis();
		pkg3End = System.currentTimeMillis();
		deviceProcessTime += (pkg3End - pkg3Start);
		return response.toString();
	}

	/**
	 * Builds the package 5 reply to the last package 4. It returns null when no statuses or
	 * mappings are pending, yet still moves to waiting for package 6.
	 */
	private String sendPackage5() {
		if(PSCommon.debug) Log.i(TAG, "> sendPackage5");
		pkg5Start = System.currentTimeMillis();
		String response = null;

		if (mStatusList.size() > 0 || mMappings.size() > 0) {
			response = prepareMappingMessage();
		}
		mSyncState = STATE_WAIT_FOR_RECV_PKG_6;

		if(PSCommon.debug) Log.i(TAG, "< sendPackage5");
		send_pkg5_time = System.currentTimeMillis();
		pkg5End = System.currentTimeMillis();
		deviceProcessTime += (pkg5End - pkg5Start);
		return response;
	}

	/**
	 * Builds a reply that acknowledges the server's SyncHdr and carries all pending statuses and
	 * mappings. It serves after package 4 messages and as package 5. Final is added only while the
	 * state is STATE_WAIT_FOR_SEND_PKG_5, which holds only during sendPackage5, because that
	 * method changes the state after this call.
	 */
	private String prepareMappingMessage() {
		StringBuffer ret = new StringBuffer("<SyncML>\n");
		// No Meta is passed, so this header carries no MaxMsgSize.
		ret.append(prepareSyncHeader(mSessionID, getNextMsgID(), ObexService.mDevID, mSvrID, null));
		ret.append("<SyncBody>\n");

		int msgIdRef = mCurClientMsgID - 1;

		ret.append("<Status>\n")
		.append("<CmdID>").append(resetCmdID()).append("</CmdID>\n")
		.append("<MsgRef>"+ msgIdRef +"</MsgRef>\n").append("<CmdRef>0</CmdRef>\n")
		.append("<Cmd>SyncHdr</Cmd>\n")
		.append("<TargetRef>").append(ObexService.mDevID).append("</TargetRef>\n")
		.append("<SourceRef>").append(mSvrID).append("</SourceRef>\n")
		.append("<Data>200</Data>\n")
		.append("</Status>\n");

		appendStatusTags(ret);
		appendMapTag(ret);
		if(mSyncState == STATE_WAIT_FOR_SEND_PKG_5){
			ret.append("<Final/>\n");
		}
		ret.append("</SyncBody>\n").append("</SyncML>");

		// processRecvPackage4 measures PC time from this moment.
		send_map_time = System.currentTimeMillis();
		return ret.toString();
	}

	/**
	 * Wraps the source's outgoing commands in one Sync element and keeps asking getNextCmdTag for
	 * more while the whole message stays under maxMsgSize. The size is checked after each append,
	 * so one command can carry the total past the limit. A null command marks the source as
	 * finished through isCurSourceItemNull.
	 */
	private String prepareSyncTag(int size) throws CodedException {
		if(PSCommon.debug) Log.i(TAG, "- prepareSyncTag");
		StringBuffer syncTag = new StringBuffer();

		syncTag.append("<Sync>\n")
		.append("<CmdID>").append(getNextCmdID()).append("</CmdID>\n")
		.append("<Target><LocURI>").append(mSource.getSrcUri()).append("</LocURI></Target>\n")
		.append("<Source><LocURI>").append(mSource.getName()).append("</LocURI></Source>\n");

		String cmdTag;
		while (true) {
			// Passes the total length so far, so each command also fills only the remaining room.
			cmdTag = getNextCmdTag(syncTag.length() + size);
			if (cmdTag == null) {
				if (PSCommon.debug)
					Log.d(TAG, "[prepareSyncTag] No more commands to send");
				isCurSourceItemNull = true;
				break;
			}
			syncTag.append(cmdTag);
			if (!(syncTag.length() + size < mDevConfig.maxMsgSize)) {
				break;
			}
		}
		syncTag.append("</Sync>\n");

		return syncTag.toString();
	}

	/**
	 * Returns the next command for the Sync element. It returns an empty string when the current
	 * sub-state had nothing and has moved on, and null when there is nothing more to send. Fast
	 * and one-way-from-client modes send changes by sub-state, slow and refresh-from-client send
	 * every stored item as Replace, and one-way and refresh from server send nothing. Any other
	 * code, -1 included, throws CodedException 500.
	 */
	private String getNextCmdTag(int size) throws CodedException {
		StringBuffer cmdTag = new StringBuffer();
		String uri= mSource.getSrcUri();

		switch(mAlertCode) {
		case SyncMLDefs.PS_ALERT_CODE_FAST:
		case SyncMLDefs.PS_ALERT_CODE_ONE_WAY_FROM_CLIENT: {
			String command;
			// Example with no new items and two updated ones: the first call finds no Add, moves
			// to REPLACE and returns an empty string; the second returns a Replace with both items
			// and moves to DELETE; the third finds no Delete, moves to COMPLETED and returns an
			// empty string; the fourth returns null.
			switch (mState) {
			case STATE_SENDING_ADD:
				command = getAddCommand(size);
				break;
			case STATE_SENDING_REPLACE:
				command = getReplaceCommand(size);
				break;
			case STATE_SENDING_DELETE:
				command = getDeleteCommand(size);
				break;
			default:
				return null;
			}
			// A null command still returns the empty builder, so prepareSyncTag keeps asking with
			// the sub-state already advanced.
			if (command != null) {
				cmdTag.append(command);
			}
			break;
		}
		case SyncMLDefs.PS_ALERT_CODE_SLOW:
		case SyncMLDefs.PS_ALERT_CODE_REFRESH_FROM_CLIENT: {
			// This branch ignores mState and stops only when getNextStoreItem returns null.
			SyncItem item = mSource.getNextStoreItem();
			if (item == null) {
				if (PSCommon.debug) Log.d(TAG, "No items for " + uri);
				nextState(STATE_MODIFICATION_COMPLETED);
				return null;
			}
			cmdTag.append("<Replace>\n")
			.append("<CmdID>").append(getNextCmdID()).append("</CmdID>\n")
			.append("<Meta><Type xmlns=\"syncml:metinf\">").append(mSource.getSrcType()).append("</Type>")
			.append(getFormat()).append("</Meta>\n"); 
			cmdTag.append(getItemTag(item));
			// Keeps adding items to the same Replace until the message length reaches maxMsgSize
			// or the store runs out.
			while (cmdTag.length() + size < mDevConfig.maxMsgSize) {
				item = mSource.getNextStoreItem();
				if (item != null) {
					cmdTag.append(getItemTag(item));
				} else {
					if (PSCommon.debug) Log.d(TAG, "No more items for " + uri);
					nextState(STATE_MODIFICATION_COMPLETED);
					break;
				}
			}
			cmdTag.append("</Replace>\n");
			break;
		}
		// When the server sends one way or refreshes, the device sends no changes and the package
		// ends at once.
		case SyncMLDefs.PS_ALERT_CODE_ONE_WAY_FROM_SERVER:
		case SyncMLDefs.PS_ALERT_CODE_REFRESH_FROM_SERVER:
			nextState(STATE_MODIFICATION_COMPLETED);
			return null;
		default:
			if (PSCommon.debug) Log.e(TAG, "[getNextCmdTag] Invalid alert code: " + mAlertCode);
			throw new CodedException (500, "Invalid alert code: " + mAlertCode);
		}

		return cmdTag.toString();
	}

	/**
	 * Builds one Add holding as many new store items as fit, with CmdID, Meta type and Format
	 * before the items. If the source runs dry, the sub-state moves to Replace. If the size limit
	 * stops it first, the state stays and the next call continues with more adds.
	 */
	private String getAddCommand(int size) throws CodedException {
		String command;
		SyncItem item = mSource.getNextNewStoreItem();
		StringBuffer cmdTag = new StringBuffer();
		if (item != null) {
			cmdTag.append("<Add>\n")
			.append("<CmdID>" + getNextCmdID() + "</CmdID>\n")
			.append("<Meta><Type xmlns=\"syncml:metinf\">").append(mSource.getSrcType()).append("</Type>")
			.append(getFormat()).append("</Meta>\n");
			cmdTag.append(getItemTag(item));
			while (cmdTag.length() + size < mDevConfig.maxMsgSize) {
				item = mSource.getNextNewStoreItem();
				if (item != null) {
					cmdTag.append(getItemTag(item));
				} else {
					// Items already appended stay in this Add; the next call starts on Replace.
					nextState(STATE_SENDING_REPLACE);
					break;
				}
			}
			cmdTag.append("</Add>\n");
			command = cmdTag.toString();
		} else {
			nextState(STATE_SENDING_REPLACE);
			command = null;
		}
		return command;
	}

	/**
	 * Same pattern as getAddCommand for updated items, moving on to Delete when they run out.
	 */
	private String getReplaceCommand(int size) throws CodedException {
		String command;
		SyncItem item = mSource.getNextUpdatedStoreItem();
		StringBuffer cmdTag = new StringBuffer();
		if (item != null) {
			cmdTag.append("<Replace>\n")
			.append("<CmdID>").append(getNextCmdID()).append("</CmdID>\n")
			.append("<Meta><Type xmlns=\"syncml:metinf\">").append(mSource.getSrcType()).append("</Type>")
			.append(getFormat()).append("</Meta>\n");
			cmdTag.append(getItemTag(item));
			while (cmdTag.length() + size < mDevConfig.maxMsgSize) {
				item = mSource.getNextUpdatedStoreItem();
				if (item != null) {
					cmdTag.append(getItemTag(item));
				} else {
					nextState(STATE_SENDING_DELETE);
					break;
				}
			}
			cmdTag.append("</Replace>\n");
			command = cmdTag.toString();
		} else {
			nextState(STATE_SENDING_DELETE);
			command = null;
		}
		return command;
	}

	/**
	 * Same pattern for deleted items, without Meta since they carry only keys; running out
	 * completes the sub-state.
	 */
	private String getDeleteCommand(int size) throws CodedException {
		String command;
		SyncItem item = mSource.getNextDeletedStoreItem();
		StringBuffer cmdTag = new StringBuffer();
		if (item != null) {
			cmdTag.append("<Delete>\n")
			.append("<CmdID>").append(getNextCmdID()).append("</CmdID>\n");
			cmdTag.append(getItemTag(item));
			while (cmdTag.length() + size < mDevConfig.maxMsgSize) {
				item = mSource.getNextDeletedStoreItem();
				if (item != null) {
					cmdTag.append(getItemTag(item));
				} else {
					nextState(STATE_MODIFICATION_COMPLETED);
					break;
				}
			}
			cmdTag.append("</Delete>\n");
			command = cmdTag.toString();
		} else {
			nextState(STATE_MODIFICATION_COMPLETED);
			command = null;
		}
		return command;
	}

	/**
	 * Builds one Item element. Deletions carry only the key. New and updated items carry the key,
	 * an optional SourceParent and the data, which is encoded by the source's formats, or wrapped
	 * in CDATA when the encoding is none. Null content gives an empty Data, and an unknown state
	 * gives an empty string.
	 */
	private String getItemTag(SyncItem item) {
		String ret;
		switch(item.getItemState()) {
		case 'D':
			ret = "<Item>\n<Source><LocURI>" + item.getItemKey() + "</LocURI></Source>\n" + "</Item>\n";
			break;
		case 'N':
		case 'U':
			String encodedData;
			if (item.getItemContent() == null) {
				if (PSCommon.debug) Log.e(TAG, "Empty content from SyncSource for item:" + item.getItemKey());
				encodedData = "";
			} else {
				// Example: with encoding b64, the content is base64-encoded and the result goes
				// into Data as plain text.
				if (!mSource.getSrcEncoding().equals("none")) {
					String[] formatList = mSource.getSrcEncoding().split(";");
					byte[] data = encodeItemData(formatList, item.getItemContent());
					encodedData = new String(data);
				} else {
					String content = new String(item.getItemContent());
					encodedData = "<![CDATA[" + content + "]]>";
				}
			}
			StringBuffer itemTag = new StringBuffer("<Item>\n");
			itemTag.append("<Source><LocURI>").append(item.getItemKey()).append("</LocURI></Source>\n");
			if (item.getItemParent() != null) {
				itemTag.append("<SourceParent><LocURI>").append(item.getItemParent()).append("</LocURI></SourceParent>\n");
			}
			itemTag.append("<Data>").append(encodedData).append("</Data>\n");
			itemTag.append("</Item>\n");
			ret = itemTag.toString();
			break;
		default:
			if (PSCommon.debug) Log.e(TAG, "[getItemTag] Invalid item state: " + item.getItemState());
			ret = "";
		}
		return ret;
	}

	/**
	 * Applies the listed formats from last to first. Only b64 is acted on; any other name passes
	 * the bytes through. Null formats or data are returned unchanged.
	 */
	private byte[] encodeItemData(String[] formats, byte[] data) {
		if (formats != null && data != null) {
			int count = formats.length - 1;
			while (count >= 0) {
				if (formats[count].equals("b64")) {
					data = Base64.encode(data, Base64.DEFAULT);
				}
				count--;
			}
		}
		return data;
	}

	/**
	 * Format element naming the source encoding, or nothing when it is none; it tells the receiver
	 * how getItemTag encoded the data.
	 */
	private String getFormat() {
		return (mSource.getSrcEncoding().equals("none")) ?
				"" : "<Format xmlns='syncml:metinf'>" + mSource.getSrcEncoding() + "</Format>\n";
	}

	/**
	 * Writes one Map command with a MapItem per pending mapping and then clears them. With none
	 * pending it writes nothing and uses no CmdID. Hashtable enumeration order is not defined, so
	 * the MapItems come out in no fixed order.
	 */
	private synchronized void appendMapTag(StringBuffer mapRet) {
		if (mMappings.size() != 0) {
			Enumeration mEnum = mMappings.keys();

			// The Map's Target is the server URI and its Source the local source name, matching
			// the Alert in package 1.
			mapRet.append("<Map>\n")
			.append("<CmdID>" + getNextCmdID() + "</CmdID>\n")
			.append("<Target>\n")
			.append("<LocURI>"+ mSource.getSrcUri() + "</LocURI>\n")
			.append("</Target>\n")
			.append("<Source>\n")
			.append("<LocURI>"+ mSource.getName() + "</LocURI>\n")
			.append("</Source>\n");

			while (mEnum.hasMoreElements()) {
				String srcRef = (String)mEnum.nextElement();
				String tgtRef = (String)mMappings.get(srcRef);

				// The local key is sent as Source and the server key as Target. All pending
				// mappings go out in one Map and are then cleared; the insert thread adds under
				// the same lock, so none is cleared unsent.
				mapRet.append("<MapItem>\n")
				.append("<Target>\n")
				.append("<LocURI>"+ tgtRef + "</LocURI>\n")
				.append("</Target>\n")
				.append("<Source>\n")
				.append("<LocURI>"+ srcRef + "</LocURI>\n")
				.append("</Source>\n")
				.append("</MapItem>\n");
			}
			mapRet.append("</Map>\n");
			mMappings.clear();
		}
	}

	/**
	 * Sole writer of mState.
	 */
	private void nextState(int state) {
		mState = state;
	}

	/**
	 * Wraps the device info in a Put with the fixed CmdID 2, after the Alert's fixed CmdID 1 in
	 * package 1.
	 */
	private String createPut(DevConfig devInf) {
		StringBuffer sb = new StringBuffer();

		sb.append("<Put>\n")
		.append("<CmdID>2</CmdID>\n")
		.append("<Meta>\n")
		.append("<Type xmlns='syncml:metinf'>application/vnd.syncml-devinf+xml</Type>\n")
		.append("</Meta>\n")
		.append("<Item>\n")
		.append("<Source><LocURI>./devinf12</LocURI></Source>\n")
		.append("<Data>\n")
		.append(createDevInf(devInf))
		.append("</Data>\n")
		.append("</Item>\n")
		.append("</Put>\n");

		sendDevInf = false;
		return sb.toString();
	}

	/**
	 * Builds the DevInf document. Null fields of devInf are replaced by defaults in the object
	 * itself, so they stay set for later calls. DevID always comes from ObexService rather than
	 * devInf. The DataStore part, declaring the content types, properties and sync types accepted,
	 * is written only for the Contacts and Calendar sources.
	 */
	private String createDevInf(DevConfig devInf) {
		StringBuffer sb = new StringBuffer();

		if (devInf.manufacturer == null) {
			devInf.manufacturer = "HTC";
		}
		if (devInf.model == null) {
			devInf.model = "";
		}
		if (devInf.oem == null) {
			devInf.oem = "";
		}
		if (devInf.firmware == null) {
			devInf.firmware = "";
		}
		if (devInf.software == null) {
			devInf.software = "";
		}
		if (devInf.hardware == null) {
			devInf.hardware = "";
		}
		if (devInf.deviceID == null) {
			devInf.deviceID = "";
		}
		if (devInf.deviceType == null) {
			devInf.deviceType = "";
		}

		sb.append("<DevInf xmlns='syncml:devinf'>\n")
		.append("<VerDTD>1.2</VerDTD>\n")
		.append("<Man>" + devInf.manufacturer + "</Man>\n")
		.append("<Mod>" + devInf.model + "</Mod>\n")
		.append("<OEM>" + devInf.oem + "</OEM>\n")
		.append("<FwV>" + devInf.firmware + "</FwV>\n")
		.append("<SwV>" + devInf.software + "</SwV>\n")
		.append("<HwV>" + devInf.hardware + "</HwV>\n")
		.append("<DevID>" + ObexService.mDevID + "</DevID>\n")
		.append("<DevTyp>" + devInf.deviceType + "</DevTyp>\n");

		// Each capability flag appears as an empty element only when it is set.
		if (devInf.utc) {
			sb.append("<UTC/>\n");
		}
		if (devInf.largeObjSupport) {
			sb.append("<SupportLargeObjs/>\n");
		}
		if (devInf.numChangeSupport) {
			sb.append("<SupportNumberOfChanges/>\n");
		}

		// Contacts declares vCard 2.1 as preferred in both directions and also accepts vCard 3.0,
		// with one CTCap per version.
		if(mSource.getName().equalsIgnoreCase("Contacts"))
		{
			if(PSCommon.debug)Log.i("mSource =", "Contacts");

			sb.append("<DataStore>\n")
			.append("<SourceRef>" + mSource.getName() + "</SourceRef>\n")							
			.append("<Rx-Pref>\n")
			.append("<CTType>").append(mSource.getSrcType()).append("</CTType>\n")
			.append("<VerCT>2.1</VerCT>\n")
			.append("</Rx-Pref>\n")			

			.append("<Rx>").append("<CTType>text/vcard</CTType>")
			.append("<VerCT>3.0</VerCT>").append("</Rx>")
			.append("<Tx-Pref>\n")
			.append("<CTType>").append(mSource.getSrcType()).append("</CTType>\n")
			.append("<VerCT>2.1</VerCT>\n").append("</Tx-Pref>\n")
			.append("<CTCap>").append("<CTType>text/x-vcard</CTType>")
			.append("<VerCT>2.1</VerCT>")

			//<PropName>BDAY</PropName>
			.append("<Property>").append("<PropName>BDAY</PropName>").append("</Property>") 

			//<PropName>URL</PropName>
			.append("<Property>").append("<PropName>URL</PropName>").append("<MaxSize>120</MaxSize>").append("</Property>")

			//<PropName>TITLE</PropName>
			.append("<Property>").append("<PropName>TITLE</PropName>").append("<MaxSize>15</MaxSize>").append("</Property>") 

			//<PropName>ORG</PropName>
			.append("<Property>").append("<PropName>ORG</PropName>").append("<MaxSize>30</MaxSize>").append("</Property>") 

			//<PropName>EMAIL</PropName>
			.append("<Property>").append("<PropName>EMAIL</PropName>") 
			.append("<MaxOccur>3</MaxOccur>") 
			.append("<MaxSize>50</MaxSize>") 
			.append("<NoTruncate/>") 
			.append("<PropParam>") 
			//<ParamName>TYPE</ParamName><ValEnum>INTERNET</ValEnum>
			.append("<ParamName>TYPE</ParamName>").append("<ValEnum>INTERNET</ValEnum>") 
			.append("</PropParam>") 
			.append("</Property>") 

			//<PropName>TEL</PropName>
			.append("<Property>").append("<PropName>TEL</PropName>") 
			.append("<MaxOccur>5</MaxOccur>") 
			.append("<MaxSize>80</MaxSize>") 
			.append("<NoTruncate/>") 
			.append("<PropParam>") 
			/*<ParamName>TYPE</ParamName> <ValEnum>CELL</ValEnum> <ValEnum>HOME</ValEnum> <ValEnum>FAX</ValEnum> <ValEnum>WORK</ValEnum> <ValEnum>PAGER</ValEnum>*/
			.append("<ParamName>TYPE</ParamName>").append("<ValEnum>CELL</ValEnum>").append("<ValEnum>HOME</ValEnum>").append("<ValEnum>FAX</ValEnum>").append("<ValEnum>WORK</ValEnum>").append("<ValEnum>PAGER</ValEnum>")
			.append("</PropParam>") 
			.append("</Property>") 

			//<PropName>PHOTO</PropName><PropParam><ParamName>TYPE</ParamName> <ValEnum>JPEG</ValEnum></PropParam>
			.append("<Property>")
			.append("<PropName>PHOTO</PropName>")
			.append("<PropParam>")
			.append("<ParamName>TYPE</ParamName><ValEnum>JPEG</ValEnum>") 
			.append("</PropParam>")
			.append("</Property>")


			//<PropName>N</PropName> <MaxSize>30</MaxSize>
			.append("<Property>").append("<PropName>N</PropName>").append("<MaxSize>30</MaxSize>").append("</Property>") 

			//<PropName>ADR</PropName> <ParamName>HOME</ParamName> <ParamName>WORK</ParamName>
			.append("<Property>")
			.append("<PropName>ADR</PropName>")
			.append("<ParamName>HOME</ParamName>").append("<ParamName>WORK</ParamName>")
			.append("</Property>") 

			//<PropName>VERSION</PropName><ValEnum>2.1</ValEnum>
			.append("<Property>").append("<PropName>VERSION</PropName>") 
			.append("<ValEnum>2.1</ValEnum>") 
			.append("</Property>") 

			//<PropName>END</PropName><ValEnum>VCARD</ValEnum>
			.append("<Property>").append("<PropName>END</PropName>").append("<ValEnum>VCARD</ValEnum>").append("</Property>") 
			//<PropName>BEGIN</PropName><ValEnum>VCARD</ValEnum>
			.append("<Property>").append("<PropName>BEGIN</PropName>").append("<ValEnum>VCARD</ValEnum>").append("</Property>").append("</CTCap>")

			.append("<CTCap>").append("<CTType>text/vcard</CTType>")
			.append("<VerCT>3.0</VerCT>")

			.append("<Property>").append("<PropName>BDAY</PropName>").append("</Property>") 
			//<PropName>EMAIL</PropName>
			.append("<Property>").append("<PropName>EMAIL</PropName>") 
			.append("<MaxOccur>3</MaxOccur>") 
			.append("<MaxSize>50</MaxSize>") 
			.append("<NoTruncate/>") 
			.append("<PropParam>") 
			//<ParamName>TYPE</ParamName><ValEnum>INTERNET</ValEnum>
			.append("<ParamName>TYPE</ParamName>").append("<ValEnum>INTERNET</ValEnum>") 
			.append("</PropParam>") 
			.append("</Property>") 

			//<PropName>TEL</PropName>
			.append("<Property>").append("<PropName>TEL</PropName>") 
			.append("<MaxOccur>5</MaxOccur>") 
			.append("<MaxSize>80</MaxSize>") 
			.append("<NoTruncate/>") 
			.append("<PropParam>") 
			/*<ParamName>TYPE</ParamName> <ValEnum>CELL</ValEnum> <ValEnum>HOME</ValEnum> <ValEnum>FAX</ValEnum> <ValEnum>WORK</ValEnum> <ValEnum>PAGER</ValEnum>*/
			.append("<ParamName>TYPE</ParamName>").append("<ValEnum>CELL</ValEnum>").append("<ValEnum>HOME</ValEnum>").append("<ValEnum>FAX</ValEnum>").append("<ValEnum>WORK</ValEnum>").append("<ValEnum>PAGER</ValEnum>")
			.append("</PropParam>") 
			.append("</Property>") 

			//<PropName>PHOTO</PropName><PropParam><ParamName>TYPE</ParamName> <ValEnum>JPEG</ValEnum></PropParam>
			.append("<Property>")
			.append("<PropName>PHOTO</PropName>")
			.append("<PropParam>")
			.append("<ParamName>TYPE</ParamName><ValEnum>JPEG</ValEnum>") 
			.append("</PropParam>")
			.append("</Property>")


			//<PropName>N</PropName> <MaxSize>30</MaxSize>
			.append("<Property>").append("<PropName>N</PropName>").append("<MaxSize>30</MaxSize>").append("</Property>") 

			//<PropName>ADR</PropName> <ParamName>HOME</ParamName> <ParamName>WORK</ParamName>
			.append("<Property>")
			.append("<PropName>ADR</PropName>")
			.append("<ParamName>HOME</ParamName>").append("<ParamName>WORK</ParamName>")
			.append("</Property>") 

			//<PropName>VERSION</PropName><ValEnum>3.0</ValEnum>
			.append("<Property>").append("<PropName>VERSION</PropName>") 
			.append("<ValEnum>3.0</ValEnum>") 
			.append("</Property>") 

			//<PropName>END</PropName><ValEnum>VCARD</ValEnum>
			.append("<Property>").append("<PropName>END</PropName>").append("<ValEnum>VCARD</ValEnum>").append("</Property>") 
			//<PropName>BEGIN</PropName><ValEnum>VCARD</ValEnum>
			.append("<Property>").append("<PropName>BEGIN</PropName>").append("<ValEnum>VCARD</ValEnum>").append("</Property>")
			.append("</CTCap>")

			.append("<SyncCap>\n")
			.append("<SyncType>1</SyncType>\n")
			.append("<SyncType>2</SyncType>\n")
			.append("<SyncType>7</SyncType>\n")
			.append("</SyncCap>\n")
			.append("</DataStore>\n")
			.append("</DevInf>\n");
		}
		else if(mSource.getName().equalsIgnoreCase("Calendar")){

			// Calendar declares vCalendar 1.0, with size limits on several properties and a MaxID
			// of 300 in DSMem.
			if(PSCommon.debug)Log.i("mSource =", "Calendar");
			sb.append("<DataStore>\n").append("<SourceRef>" + mSource.getName() + "</SourceRef>\n")

			//<DisplayName>Calendar</DisplayName>
			.append("<DisplayName>Calendar</DisplayName>\n")
			//<MaxGUIDSize>64</MaxGUIDSize>		
			.append("<MaxGUIDSize>64</MaxGUIDSize>\n").append("<Rx-Pref>\n")
			.append("<CTType>").append(mSource.getSrcType()).append("</CTType>\n").append("<VerCT>1.0</VerCT>\n").append("</Rx-Pref>\n")

			.append("<Tx-Pref>\n").append("<CTType>").append(mSource.getSrcType()).append("</CTType>\n")
			.append("<VerCT>1.0</VerCT>\n").append("</Tx-Pref>\n")


			.append("<CTCap>\n")
			.append("<CTType>text/x-vcalendar</CTType>\n")
			/*<VerCT>1.0</VerCT>*/
			.append("<VerCT>1.0</VerCT>\n")
			/*<Property><PropName>LAST-MODIFIED</PropName> </Property>*/
			.append("<Property>\n").append("<PropName>LAST-MODIFIED</PropName>\n").append("</Property>\n")

			/*<Property>			<PropName>EXDATE</PropName> </Property>*/
			.append("<Property>\n").append("<PropName>EXDATE</PropName>\n").append("</Property>\n")

			/*<Property>			<PropName>RRULE</PropName> <MaxSize>50</MaxSize> </Property>*/
			.append("<Property>\n").append("<PropName>RRULE</PropName>\n")
			.append("<MaxSize>50</MaxSize>\n").append("</Property>\n")

			/*<Property>			<PropName>CLASS</PropName> <ValEnum>PUBLIC</ValEnum> </Property>*/
			.append("<Property>\n").append("<PropName>CLASS</PropName>\n")
			.append("<ValEnum>PUBLIC</ValEnum>\n")
			.append("</Property>\n")

			/*<Property>			<PropName>CATEGORIES</PropName>				<ValEnum>VACATION</ValEnum> <ValEnum>TRAVEL</ValEnum> <ValEnum>PHONE CALL</ValEnum> <ValEnum>MISCELLANEOUS</ValEnum> <ValEnum>MEETING</ValEnum> </Property>*/

			.append("<Property>\n").append("<PropName>CATEGORIES</PropName>\n")
			.append("<ValEnum>VACATION</ValEnum>\n").append("<ValEnum>TRAVEL</ValEnum>\n")
			.append("<ValEnum>PHONE CALL</ValEnum>\n").append("<ValEnum>MISCELLANEOUS</ValEnum>\n")
			.append("<ValEnum>MEETING</ValEnum>\n")
			.append("</Property>\n")

			/*<Property>			<PropName>AALARM</PropName> </Property>*/
			.append("<Property>\n").append("<PropName>AALARM</PropName>\n").append("</Property>\n")

			/*<Property>			<PropName>DALARM</PropName> </Property>*/
			.append("<Property>\n").append("<PropName>DALARM</PropName>\n").append("</Property>\n")

			/*	<Property>			<PropName>DTEND</PropName> </Property>*/
			.append("<Property>\n").append("<PropName>DTEND</PropName>\n").append("</Property>\n")

			/*<Property>			<PropName>DTSTART</PropName> </Property>*/
			.append("<Property>\n").append("<PropName>DTSTART</PropName>\n").append("</Property>\n")

			/*			<Property>			<PropName>DESCRIPTION</PropName> <MaxSize>128</MaxSize> </Property>	*/
			.append("<Property>\n").append("<PropName>DESCRIPTION</PropName>\n")
			.append("<MaxSize>128</MaxSize>\n").append("</Property>\n")

			/*			<Property>			<PropName>LOCATION</PropName> <MaxSize>50</MaxSize> </Property>*/
			.append("<Property>\n").append("<PropName>LOCATION</PropName>\n")
			.append("<MaxSize>50</MaxSize>\n").append("</Property>\n")

			/*<Property>			<PropName>SUMMARY</PropName> <MaxSize>100</MaxSize> </Property>*/
			.append("<Property>\n").append("<PropName>SUMMARY</PropName>\n")
			.append("<MaxSize>100</MaxSize>\n").append("</Property>\n")

			/*<Property>			<PropName>VERSION</PropName> <ValEnum>1.0</ValEnum> </Property>*/
			.append("<Property>\n").append("<PropName>VERSION</PropName>\n").append("<ValEnum>1.0</ValEnum>\n").append("</Property>\n")

			/*<Property>			<PropName>END</PropName> <ValEnum>VEVENT</ValEnum> <ValEnum>VCALENDAR</ValEnum> </Property>*/
			.append("<Property>\n").append("<PropName>END</PropName>\n")
			.append("<ValEnum>VEVENT</ValEnum>\n").append("<ValEnum>VCALENDAR</ValEnum>\n").append("</Property>\n")

			/*<Property>			<PropName>BEGIN</PropName> <ValEnum>VEVENT</ValEnum> <ValEnum>VCALENDAR</ValEnum> </Property>*/
			.append("<Property>\n").append("<PropName>BEGIN</PropName>\n")
			.append("<ValEnum>VEVENT</ValEnum>\n").append("<ValEnum>VCALENDAR</ValEnum>\n")
			.append("</Property>\n")

			/*</CTCap>			<DSMem>	<MaxID>300</MaxID> </DSMem>*/
			.append("</CTCap>\n").append("<DSMem>\n").append("<MaxID>300</MaxID>\n").append("</DSMem>\n")

			/*<SyncCap><SyncType>1</SyncType> <SyncType>2</SyncType> <SyncType>7</SyncType> </SyncCap>*/
			.append("<SyncCap>\n").append("<SyncType>1</SyncType>\n")
			.append("<SyncType>2</SyncType>\n").append("<SyncType>7</SyncType>\n")
			.append("</SyncCap>\n")
			/*</DataStore></DevInf>*/
			.append("</DataStore>\n")
			.append("</DevInf>\n");
		}

		return sb.toString();
	}


	/***
	 * This function is used to concat the alerts
	 */
	private String createAlerts(SyncSrc src, int syncMode) {
		// Builds the package 1 Alert with CmdID 1 for one source. Its Data is syncMode when
		// nonzero; otherwise slow when the source's own sync mode is nonzero, else fast when the
		// source has synced before, else the source's mode. The Anchor sends Last before Next.
		StringBuffer sb = new StringBuffer();

		String timestamp = "<Next>" + src.getNextSyncTime() + "</Next>\n";
		timestamp = "<Last>" + src.getLastSyncTime() + "</Last>\n" + timestamp;

		sb.append("<Alert>\n");
		sb.append("<CmdID>1</CmdID>\n");
		sb.append("<Data>");
		if (syncMode != 0) {
			// Override
			sb.append(syncMode);
		} else if (src.getSrcSyncMode()!=0) {
			sb.append(SyncMLDefs.PS_ALERT_CODE_SLOW);
		} else if (src.getLastSyncTime()!=0) {
			sb.append(SyncMLDefs.PS_ALERT_CODE_FAST);
		} else{
			sb.append(src.getSrcSyncMode());
		}
		sb.append("</Data>\n");
		sb.append("<Item>\n");
		sb.append("<Target><LocURI>");
		sb.append(src.getSrcUri());
		sb.append("</LocURI>\n");
		sb.append("</Target>\n");
		sb.append("<Source><LocURI>");
		sb.append(src.getName());
		sb.append("</LocURI></Source>\n");
		sb.append("<Meta>\n");
		sb.append("<Anchor xmlns=\"syncml:metinf\">\n");
		sb.append(timestamp);
		sb.append("</Anchor>\n");
		sb.append("</Meta>\n");
		sb.append("</Item>\n");
		sb.append("</Alert>");
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * Pre-increments, so after resetMsgID the next call returns 2.
	 */
	private String getNextMsgID() {
		mCurClientMsgID++;
		return String.valueOf(mCurClientMsgID);
	}

	/**
	 * Builds a SyncML 1.2 SyncHdr with the given session, message ID and addresses. tag, when not
	 * null, is inserted as is before the closing tag, as done for the Meta with MaxMsgSize.
	 */
	private String prepareSyncHeader(String sessionID, String msgID, String source, String target,
			String tag) {
		StringBuffer response = new StringBuffer();

		response.append("<SyncHdr>\n")
		.append("<VerDTD>1.2</VerDTD>\n")
		.append("<VerProto>SyncML/1.2</VerProto>\n")
		.append("<SessionID>").append(sessionID).append("</SessionID>\n");
		response.append("<MsgID>").append(msgID).append("</MsgID>\n")
		.append("<Target><LocURI>").append(target).append("</LocURI></Target>\n")
		.append("<Source><LocURI>").append(source).append("</LocURI></Source>\n");
		if (tag != null) {
			response.append(tag);
		}
		response.append("</SyncHdr>\n");

		return response.toString();
	}

	/**
	 * Writes each pending status with a fresh CmdID and then empties the list; with none pending,
	 * nothing is written and no CmdID is used.
	 */
	private synchronized void appendStatusTags(StringBuffer out) {
		SyncStatus status;
		int l = mStatusList.size();
		if (l != 0) {
			for(int i = 0; i < l; ++i) {
				status = mStatusList.elementAt(i);
				// Statuses get new CmdIDs in list order. The list is emptied after each message,
				// so each status is sent once; the insert thread adds under the same lock, so none
				// is cleared unsent.
				status.setCommandId(getNextCmdID());
				out.append(status.toString());
			}
			mStatusList.removeAllElements();
		}
	}

	/**
	 * Pre-increments, so after resetCmdID the first command gets 2; the SyncHdr status itself uses
	 * the 1 that resetCmdID returns.
	 */
	private String getNextCmdID() {
		mCurClientCmdID++;
		return String.valueOf(mCurClientCmdID);
	}

	/**
	 * Called for the SyncHdr status that opens each reply message.
	 */
	private String resetCmdID() {
		mCurClientCmdID = 1;
		return "1";
	}

	private String resetMsgID() {
		mCurClientMsgID = 1;
		return "1";
	}

	/*******************************************************************************
	 * Implementation on Obex Server Package 1 ~ 6, End
	 *******************************************************************************/

	public void stopServer() {
		// Stops and cleans up the native server, then unregisters the receiver from the
		// constructor and broadcasts a failed start-up status. Exceptions from the native calls
		// are only logged, so the receiver is still unregistered.
		try {
			if(PSCommon.debug)Log.d(TAG, "try to stop server.");
			nativeStopServer();
			if(PSCommon.debug)Log.d(TAG, "clean up server.");
			nativeCleanUp();
		} catch (Exception e) {
			if(PSCommon.debug)Log.e(TAG, getExceptionStack(e));
		}
		service.unregisterReceiver(usbRecv);
		broadcastStartUpStatus(false);
	}

	/**
	 * Returns the full stack trace of ex as text for logging.
	 */
	private String getExceptionStack(Exception ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Returns each distinct folder that holds an image on external storage, cut from the DATA path
	 * up to and including the last slash: /sdcard/DCIM/a.jpg gives /sdcard/DCIM/. The Hashtable
	 * drops duplicates, so the list does not keep the query's sorted order. Any failure, a null
	 * cursor included, is logged and yields an empty list.
	 */
	private ArrayList getImagesFolders() {
		Cursor cursor = null;
		ArrayList folderList = new ArrayList();
		try {
			cursor = MediaStore.Images.Media.query(service.getContentResolver(),
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MEDIA_PROJECTION,  null, null, sortOrder);
			Hashtable folderMap = new Hashtable();
			while (cursor.moveToNext()) {
				String filePath = cursor.getString(0);
				// A path without a slash gives an empty folder string, since lastIndexOf returns
				// -1 and substring(0, 0) is empty.
				String folderStr = filePath.substring(0, filePath.lastIndexOf("/")+1);
				if(PSCommon.debug)Log.d(TAG, folderStr);
				folderMap.put(folderStr, "");
			}
			Enumeration keys = folderMap.keys();
			String folder = null;
			while( keys.hasMoreElements() ){
				folder = (String) keys.nextElement();
				folderList.add(folder);
			}
		} catch (Exception ex) {
			if(PSCommon.debug)Log.e(TAG, getExceptionStack(ex));
		} finally {
			if ( cursor!=null && !cursor.isClosed() )
				cursor.close();
		}
		return folderList;
	}

	/**
	 * Same as getImagesFolders, for video files.
	 */
	private ArrayList getVideoFolders() {
		Cursor cursor = null;
		ArrayList folderList = new ArrayList();
		try {
			ContentResolver cr = service.getContentResolver();
			cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
					MEDIA_PROJECTION, null, null, sortOrder);
			Hashtable folderMap = new Hashtable();
			while (cursor.moveToNext()) {
				String filePath = cursor.getString(0);
				String folderStr = filePath.substring(0, filePath.lastIndexOf("/")+1);
				if(PSCommon.debug)Log.d(TAG, folderStr);
				folderMap.put(folderStr, "");
			}
			Enumeration keys = folderMap.keys();
			String folder = null;
			while( keys.hasMoreElements() ){
				folder = (String) keys.nextElement();
				folderList.add(folder);
			}
		} catch (Exception ex) {
			if(PSCommon.debug)Log.e(TAG, getExceptionStack(ex));
		} finally {
			if ( cursor!=null && !cursor.isClosed() )
				cursor.close();
		}
		return folderList;
	}

	/**
	 * Same as getImagesFolders, for audio files.
	 */
	private ArrayList getAudioFolders() {
		Cursor cursor = null;
		ArrayList folderList = new ArrayList();
		try {               
			ContentResolver cr = service.getContentResolver();
			cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					MEDIA_PROJECTION, null, null, sortOrder);
			Hashtable folderMap = new Hashtable();
			while (cursor.moveToNext()) {
				String filePath = cursor.getString(0);
				String folderStr = filePath.substring(0,filePath.lastIndexOf("/")+1);
				if(PSCommon.debug)Log.d(TAG, folderStr);
				folderMap.put(folderStr, "");
			}
			Enumeration keys = folderMap.keys();
			String folder = null;
			while( keys.hasMoreElements() ){
				folder = (String) keys.nextElement();
				folderList.add(folder);
			}
		} catch (Exception ex) {
			if(PSCommon.debug)Log.e(TAG, getExceptionStack(ex));
		} finally {
			if ( cursor!=null && !cursor.isClosed() )
				cursor.close();
		}
		return folderList;
	}

	/**
	 * True only when the scanner URI returns exactly one row whose volume is external. A missing
	 * resolver, an unsupported query or any other row count gives false.
	 */
	private boolean isMediaScannerScanning() {
		boolean result = false;
		Cursor cursor = null;
		try {
			ContentResolver resolver = service.getContentResolver();
			if (resolver != null)
				cursor = resolver.query(MediaStore.getMediaScannerUri(), new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
		} catch (UnsupportedOperationException ex) {
			if(PSCommon.debug)Log.e(TAG, getExceptionStack(ex));
		}

		if (cursor != null) {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				result = "external".equals(cursor.getString(0));
			}
			cursor.close();
		}
		if(PSCommon.debug)Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>> isMediaScannerScanning returning " + result);
		return result;
	}

	/**
	 * Returns the string encoded as UTF-8.
	 */
	private byte[] Convert_UTF16_to_UTF8(String data) throws UnsupportedEncodingException
	{
		// getBytes with UTF-8 converts from Java's UTF-16 string representation.
		return data.getBytes("UTF-8");
	}

	/**
	 * Static native call; resetObexPath is its public entry point and relies on the library that
	 * run loads.
	 */
	private static native int nativeResetWorkingPath();
	public static void resetObexPath(){
		nativeResetWorkingPath();
	}


	/*
	 * Restores the saved contacts/calendar sync times once, after a ROM update.
	 */
	private void initDBIfRomUpdate()
	{
		Log.d(TAG, "-initDBIfRomUpdate()");
		// The pimSyncPref file holds the saved sync times and the flag that marks this restore as
		// done.
		SharedPreferences mPrefs = mContext.getSharedPreferences("pimSyncPref", Context.MODE_PRIVATE);
		boolean updateSyncInfoForRomUpdate = mPrefs.getBoolean("updateSyncInfoForRomUpdate", false);
		Log.d(TAG, "updateSyncInfoForRomUpdate = "+updateSyncInfoForRomUpdate);
		// Each saved time is copied into the contact or calendar preferences only when it is above
		// 0, so a missing key, read as 0, leaves the current value alone.
		if(!updateSyncInfoForRomUpdate){
			long contact_next = mPrefs.getLong("contact_next", 0);
			long contact_last = mPrefs.getLong("contact_last", 0);
			long calendar_next = mPrefs.getLong("calendar_next", 0);
			long calendar_last = mPrefs.getLong("calendar_last", 0);

			if(contact_next>0){
				if(PSCommon.debug)Log.d(TAG, "contact_next = "+contact_next);
				ContactPrefs.setNextSyncTime(contact_next, mContext);
			}
			if(contact_last>0){
				if(PSCommon.debug)Log.d(TAG, "contact_last = "+contact_last);
				ContactPrefs.setLastSyncTime(contact_last, mContext);
			}
			if(calendar_next>0){
				if(PSCommon.debug)Log.d(TAG, "calendar_next = "+calendar_next);
				CalendarPrefs.setNextSyncTime(calendar_next, mContext);
			}
			if(calendar_last>0){
				if(PSCommon.debug)Log.d(TAG, "calendar_last = "+calendar_last);
				CalendarPrefs.setLastSyncTime(calendar_last, mContext);
			}

			//Update flag
			SharedPreferences.Editor editor = mPrefs.edit();
			// The flag is set even when no time was saved, so the restore runs at most once.
			editor.putBoolean("updateSyncInfoForRomUpdate", true);
			editor.commit();
		}
	}
}
