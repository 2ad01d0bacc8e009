/*
 * Checks how the app reacts to outside events. These are boot completion and the recovery service
 * (their effect on the ADB setting and the backup-status row), the HDMI plug with its notification
 * and status file, and the internet-sharing, pass-through and hotspot broadcasts. The last test
 * covers the broadcasts in which the PC asks for a directory or a file copy on the storage card.
 * Each test sends intents through the host application and then waits on a condition. Results are
 * read from the pcsync and pimSyncPref preferences, the notification manager and files.
 */
package com.htc.android.psclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.Settings;
import com.htc.util.backup.PCSyncStatusProviderUtil;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** Boot and recovery, the HDMI plug and the PC's file requests. */
public class PhoneEventsTest extends PhoneCase {
	/**
	 * File the app writes PLUG or UNPLUG into. read() gives the empty string while it does not
	 * exist.
	 */
	static final File HDMI = new File("/data/data/com.htc.android.psclient/hdmi_status");

	SharedPreferences pcsync() {
		return host.app.getSharedPreferences("pcsync", 0);
	}

	/**
	 * Turns ADB on and records in pcsync whether the app was the one that enabled it. clear()
	 * drops every other key, including the completion marker, so the wait after the next boot sees
	 * only that boot's result.
	 */
	void adbOnByApp(boolean byApp) {
		Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
		pcsync().edit().clear().putBoolean("adb_start_by_me", byApp).commit();
	}

	static String read(File f) {
		try {
			return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void bootTurnsOffAdbOnlyWhenTheAppEnabledIt() throws Exception {
		adbOnByApp(true);
		boot();
		// The boot handling writes this key when it is done, so its presence marks completion.
		until("boot done", () -> pcsync().contains("previous_adb_status_connect"));
		assertFalse(adb());
		assertFalse(pcsync().getBoolean("adb_start_by_me", true));
		assertEquals("UNPLUG", read(HDMI));
		// Second boot, with ADB enabled by someone other than the app: it must stay on.
		adbOnByApp(false);
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		until("boot done", () -> pcsync().contains("previous_adb_status_connect"));
		assertTrue(adb());
	}

	@Test
	public void recoveryTurnsOffAppAdbAndClearsBackupFlag() throws Exception {
		adbOnByApp(true);
		ContentValues busy = new ContentValues();
		busy.put("status", 1);
		// Marks a backup as in progress. The check at the end requires the service to reset the
		// status to 0.
		host.app.getContentResolver().insert(PCSyncStatusProviderUtil.CONTENT_URI, busy);
		host.app.startService(new Intent(host.app, PCSyncInitializingService.class));
		host.dispatch();
		until("service stopped", () -> host.services.isEmpty()); // once its thread is done
		assertFalse(adb());
		try (Cursor c = host.app.getContentResolver().query(PCSyncStatusProviderUtil.CONTENT_URI, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(0, c.getInt(c.getColumnIndex("status")));
		}
	}

	@Test
	public void hdmiPlugPostsAndClearsNotification() throws Exception {
		boot();
		open(PSClient.class);
		await(PSClient.class).findViewById(R.id.ok).performClick();
		int id = R.drawable.stat_sys_hdmi_on;
		until("HDMI noted", () -> text(R.string.notification_title_hdmi).equals(note(id)) && read(HDMI).equals("PLUG"));
		// A headset-plug broadcast with state 0 reports the cable gone. It must clear the
		// notification and write UNPLUG.
		host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		until("HDMI cleared", () -> note(id) == null && read(HDMI).equals("UNPLUG"));
	}

	@Test
	public void internetSharingPassThroughAndHotspotStateTracked() throws Exception {
		boot();
		host.plug(true);
		host.app.sendBroadcast(new Intent("com.htc.is.enabled"));
		until("sharing noted", () -> pref("previous_type").equals("Mobile network sharing")
				&& text(R.string.usb_internet_sharing).equals(note(NOTE)));
		host.app.sendBroadcast(new Intent("com.htc.is.disabled"));
		until("back to charge only", () -> pref("previous_type").equals("Charge Only")
				&& text(R.string.usb_charge_only).equals(note(NOTE)));
		// pass-through is heard by the receiver ConnectToPCService registers (started from outside the app)
		host.app.startService(new Intent(host.app, ConnectToPCService.class));
		host.dispatch();
		host.app.sendBroadcast(new Intent("com.htc.ipt.enabled"));
		until("pass-through noted", () -> pref("previous_type").equals("Internet pass through")
				&& text(R.string.usb_internet_pass_through).equals(note(NOTE)));
		host.app.sendBroadcast(new Intent("com.htc.ipt.disabled"));
		until("pass-through off", () -> pref("previous_type").equals("Charge Only"));
		// The receiver must record true for hotspot state 3 and false for state 1, as the waits
		// after each broadcast require.
		host.app.sendBroadcast(new Intent("android.net.hotspot.HOTSPOT_STATE_CHANGED").putExtra("hotspot_state", 3));
		until("hotspot on", () -> pref(UsbConnectedReceiver.isHotspotEnabled).equals("true"));
		host.app.sendBroadcast(new Intent("android.net.hotspot.HOTSPOT_STATE_CHANGED").putExtra("hotspot_state", 1));
		until("hotspot off", () -> pref(UsbConnectedReceiver.isHotspotEnabled).equals("false"));
	}

	@Test
	public void fileRequestsAnswerOkOrNg() throws Exception {
		List<String> answers = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		// Listens for all four answer actions, so each request's outcome is captured in the order
		// it arrives.
		for (String a : new String[] {"MKDIR_OK", "MKDIR_NG", "CPTOSD_OK", "CPTOSD_NG"})
			filter.addAction("com.htc.android.psclient." + a);
		host.app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Cuts off the 25-character package-name prefix and its dot, leaving for example
				// MKDIR_OK.
				answers.add(intent.getAction().substring(25));
			}
		}, filter);
		Intent mkdir = new Intent("com.htc.android.psclient.MAKE_DIR").putExtra("MAKE_DIR", "/sdcard/pc/in");
		host.app.sendBroadcast(mkdir);
		host.app.sendBroadcast(mkdir); // already there
		// A directory under /dev/full cannot be created, so this request must answer MKDIR_NG.
		host.app.sendBroadcast(new Intent(mkdir).putExtra("MAKE_DIR", "/dev/full/in"));
		Files.write(new File("/data/local/tmp/a.txt").toPath(), "data".getBytes());
		Intent copy = new Intent("com.htc.android.psclient.COPY_TEMP_TO_SD").putExtra("DEST_DIR", "/sdcard/pc/in/a.txt");
		host.app.sendBroadcast(new Intent(copy).putExtra("TEMP_FILE", "/data/local/tmp/a.txt"));
		// A temp file that does not exist must answer CPTOSD_NG.
		host.app.sendBroadcast(new Intent(copy).putExtra("TEMP_FILE", "/data/local/tmp/none.txt"));
		// a full storage refuses the write
		host.app.sendBroadcast(new Intent(copy).putExtra("TEMP_FILE", "/data/local/tmp/a.txt").putExtra("DEST_DIR", "/dev/full"));
		// Six requests give six answers. The expected list below also fixes their order, which is
		// the order the requests were sent.
		until("answered", () -> answers.size() == 6);
		assertEquals(Arrays.asList("MKDIR_OK", "MKDIR_OK", "MKDIR_NG", "CPTOSD_OK", "CPTOSD_NG", "CPTOSD_NG"), answers);
		assertEquals("data", read(new File("/sdcard/pc/in/a.txt")));
	}
}
