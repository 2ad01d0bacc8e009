package com.htc.android.psclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Environment;
import android.provider.Settings;
import com.htc.util.backup.PCSyncStatusProviderUtil;
import host.Start;
import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** Backup and restore driven by the PC tool over AT+HTCBR through the BackupManager service. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
	static final String OK = "\r\nOK\r\n", HOME = "/sdcard/PCSyncBackup/";
	Start host = new Start();
	Socket pc;
	/** What the apps were asked: PKG_NAME, WORKING_FOLDER and for a restore RESTORE_MODEL/VERSION. */
	List<String> asked = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter("com.htc.android.pcsync.START_BACKUP");
		filter.addAction("com.htc.android.pcsync.START_RESTORE");
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				asked.add(intent.getStringExtra("PKG_NAME") + " " + intent.getStringExtra("WORKING_FOLDER")
						+ (intent.hasExtra("RESTORE_MODEL") ? " " + intent.getStringExtra("RESTORE_MODEL") + " "
						+ intent.getStringExtra("RESTORE_VERSION") : ""));
			}
		}, filter);
		pc = AtCommandTest.connect(host);
	}

	@After
	public void tearDown() throws Exception {
		AtCommandTest.disconnect(host, pc);
	}

	String at(String command) throws Exception {
		return AtCommandTest.at(host, pc, true, command);
	}

	void report(String pkg) throws Exception {
		host.app.sendBroadcast(new Intent("com.htc.android.pcsync.BACKUP_REPORT").putExtra("PKG_NAME", pkg)
				.putExtra("RETURN_CODE", 0));
		host.step(100);
	}

	int lockScreens() {
		return (int) host.activities.stream().filter(c -> c.get() instanceof BackupRestoreLockScreen).count();
	}

	int status() {
		Cursor c = host.app.getContentResolver().query(PCSyncStatusProviderUtil.CONTENT_URI, null, null, null, null);
		c.moveToFirst();
		int status = c.getInt(c.getColumnIndexOrThrow("status"));
		c.close();
		return status;
	}

	@Test
	public void backupOfTheModelsCategories() throws Exception {
		ShadowSystemProperties.override("ro.product.model", "SDK");
		for (String pkg : new String[] {"com.android.providers.settings", "com.android.browser"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			shadowOf(host.app.getPackageManager()).installPackage(info);
		}
		assertEquals(OK, at("AT+HTCBR=BACKUP,Settings"));
		assertEquals(OK, at("AT+HTCBR=BACKUP,bookmarks"));
		host.step(200);
		assertEquals("[com.android.providers.settings " + HOME + "sdk/com.android.providers.settings,"
				+ " com.android.browser " + HOME + "sdk/com.android.browser]", asked.toString());
		assertTrue(new File(HOME + "sdk/com.android.browser").isDirectory());
		assertEquals(1, lockScreens());
		assertEquals(1, status());
		assertEquals(1, Settings.System.getInt(host.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON));

		assertEquals("0\r\n" + OK, at("AT+HTCBR=STATUS"));
		report("com.android.browser");
		assertEquals("50\r\n" + OK, at("AT+HTCBR=STATUS"));
		report("com.android.providers.settings");
		assertEquals("100\r\n" + OK, at("AT+HTCBR=STATUS"));
		assertEquals(OK, at("AT+HTCBR=BACKUP,music"));
		host.step(100);
		assertEquals("-200\r\n" + OK, at("AT+HTCBR=STATUS"));

		assertEquals(OK, at("AT+HTCBR=BACKUP,END"));
		host.step(300);
		assertEquals(0, lockScreens());
		assertEquals(0, status());
		assertEquals(0, Settings.System.getInt(host.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
	}

	@Test
	public void restoreWalksTheBackedUpFolders() throws Exception {
		// the PC puts back a backup made on another model than the phone's
		assertTrue(new File(HOME + "sdk/com.android.browser/2.2").mkdirs());
		assertEquals(OK, at("AT+HTCBR=RESTORE,bookmarks"));
		host.step(200);
		assertEquals("[com.android.browser " + HOME + "sdk/com.android.browser sdk 2.2]", asked.toString());
		assertEquals(1, lockScreens());
		assertEquals(OK, at("AT+HTCBR=RESTORE,END"));
		host.step(300);
		assertEquals(0, lockScreens());
	}
}
