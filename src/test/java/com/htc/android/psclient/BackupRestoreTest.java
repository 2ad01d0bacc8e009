/*
 * Drives backup and restore through the AT+HTCBR command with AtCommandTest's helpers, stepping
 * the main looper while each answer is awaited. The checks read state from three places: the
 * lock-screen activities the host keeps, the status row of the PC sync status provider, and files
 * under the backup folder on external storage.
 */
package com.htc.android.psclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;
import android.provider.Settings;
import com.htc.util.backup.PCSyncStatusProviderUtil;
import host.Start;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Backup and restore driven by the PC tool over AT+HTCBR through the BackupManager service, with
 * the phone's apps (the start's stand-in) copying their data.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
	static final String OK = "\r\nOK\r\n", HOME = "/sdcard/PCSyncBackup/";
	static final File BOOKMARKS = new File("/data/data/com.android.browser/bookmarks.db");
	Start host = new Start();
	Socket pc;

	@Before
	public void setUp() throws Exception {
		// Storage is marked mounted before the service starts, since HOME lies on /sdcard.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		pc = AtCommandTest.connect(host);
	}

	@After
	public void tearDown() throws Exception {
		AtCommandTest.disconnect(host, pc);
	}

	String at(String command) throws Exception {
		return AtCommandTest.at(host, pc, true, command);
	}

	int lockScreens() {
		return (int) host.activities.stream().filter(c -> c.get() instanceof BackupRestoreLockScreen).count();
	}

	int status() {
		Cursor c = host.app.getContentResolver().query(PCSyncStatusProviderUtil.CONTENT_URI, null, null, null, null);
		// Only the first row's status column is read.
		c.moveToFirst();
		int status = c.getInt(c.getColumnIndexOrThrow("status"));
		c.close();
		return status;
	}

	@Test
	public void backupOfTheModelsCategories() throws Exception {
		Files.writeString(BOOKMARKS.toPath(), "bookmarks");
		assertEquals(OK, at("AT+HTCBR=BACKUP,Settings"));
		assertEquals(OK, at("AT+HTCBR=BACKUP,bookmarks"));
		// 200 ms of looper time lets the backup run before the checks.
		host.step(200);
		// While a backup runs, one lock screen shows, the provider status is 1 and airplane mode
		// is on; BACKUP,END undoes all three.
		assertEquals(1, lockScreens());
		assertFalse("bound, not started", host.services.containsKey(BackupManager.class.getName()));
		assertEquals(1, status());
		assertEquals(1, Settings.System.getInt(host.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
		assertEquals("100\r\n" + OK, at("AT+HTCBR=STATUS"));
		// The copy lands at HOME sdk/com.android.browser/1.0/ and keeps the app's file name.
		assertEquals("bookmarks", Files.readString(new File(HOME + "sdk/com.android.browser/1.0/bookmarks.db").toPath()));

		assertEquals(OK, at("AT+HTCBR=BACKUP,music"));
		host.step(100);
		assertEquals("-200\r\n" + OK, at("AT+HTCBR=STATUS"));
		// an app whose data cannot be copied reports a failure
		BOOKMARKS.delete();
		new File(BOOKMARKS.getParent()).delete();
		assertEquals(OK, at("AT+HTCBR=BACKUP,bookmarks"));
		host.step(100);
		assertEquals("-1\r\n" + OK, at("AT+HTCBR=STATUS"));

		assertEquals(OK, at("AT+HTCBR=BACKUP,END"));
		host.step(300);
		assertEquals(0, lockScreens());
		assertEquals(0, status());
		assertEquals(0, Settings.System.getInt(host.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
	}

	@Test
	public void restoreWalksTheBackedUpFoldersThenReboots() throws Exception {
		// the PC puts back a backup made on another model than the phone's
		new ProcessBuilder("rm", "-rf", HOME).start().waitFor();
		File saved = new File(HOME + "desire/com.android.browser/2.2/bookmarks.db");
		assertTrue(saved.getParentFile().mkdirs());
		Files.writeString(saved.toPath(), "restored");
		File reboots = new File("/data/reboot.log");
		// Deleted first, so that the file existing after RESTORE,END shows the reboot was asked
		// for.
		reboots.delete();
		assertEquals(OK, at("AT+HTCBR=RESTORE,bookmarks"));
		host.step(200);
		assertEquals(1, lockScreens());
		assertEquals("100\r\n" + OK, at("AT+HTCBR=STATUS"));
		// The file is put back even though the backup sits in another model's folder with another
		// version.
		assertEquals("restored", Files.readString(BOOKMARKS.toPath()));
		assertEquals(OK, at("AT+HTCBR=RESTORE,END"));
		host.step(300);
		assertEquals(0, lockScreens());
		assertTrue(reboots.exists());
	}
}
