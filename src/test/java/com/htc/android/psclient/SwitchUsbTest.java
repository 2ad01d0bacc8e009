/*
 * Covers changing the USB connection type after the first choice. It tests the switch from the
 * notification through SwitchUsbSettings, and the lock that an update download and an active
 * hotspot put on their types. It also tests the dialog shown when no cable is connected, and the
 * default-type and ask-me settings on RestoreUsbSettings. Types are chosen by their visible label
 * strings, while the stored previous_type and default_type preferences hold fixed English names.
 */
package com.htc.android.psclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.Downloads;
import android.provider.htcCheckin;
import android.widget.ListView;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Switching the type from the notification (SwitchUsbSettings), and the default type settings. */
public class SwitchUsbTest extends PhoneCase {
	@Test
	public void switchesFromChargeOnlyToDiskDriveThenPcSync() throws Exception {
		boot();
		plugIn();
		choose(await(UsbConnectionSettings.class), text(R.string.usb_charge_only));
		host.openNotification();
		choose(await(SwitchUsbSettings.class), text(R.string.usb_disk_drive));
		assertEquals(text(R.string.usb_disk_drive), note(NOTE));
		assertEquals("Disk drive", pref("previous_type"));
		// Disk drive hands the storage card to the PC, which the mount service reports as mass
		// storage enabled.
		assertTrue(shared());
		host.openNotification();
		choose(await(SwitchUsbSettings.class), text(R.string.usb_htc_sync));
		// Choosing sync must go on to the PC detection screen.
		await(UsbPCCDetectingActivity.class);
		assertEquals("HTC Sync", pref("previous_type"));
	}

	@Test
	public void downloadingUpdateAndHotspotLockTheirTypes() throws Exception {
		boot();
		plugIn();
		choose(await(UsbConnectionSettings.class), text(R.string.usb_disk_drive));
		until("storage shared", () -> shared());
		ContentValues update = new ContentValues();
		update.put("link", "http://update/fw.zip");
		// The check-in message and the running download row carry the same link, which ties the
		// download to the update.
		host.app.getContentResolver().insert(htcCheckin.Message.CONTENT_URI, update);
		ContentValues download = new ContentValues();
		download.put("entity", "http://update/fw.zip");
		download.put("status", Downloads.Impl.STATUS_RUNNING);
		host.app.getContentResolver().insert(Downloads.Impl.CONTENT_URI, download);
		host.app.sendBroadcast(new Intent("android.net.hotspot.HOTSPOT_STATE_CHANGED").putExtra("hotspot_state", 3));
		until("hotspot noted", () -> pref(UsbConnectedReceiver.isHotspotEnabled).equals("true"));
		host.openNotification();
		SwitchUsbSettings screen = await(SwitchUsbSettings.class);
		// Tries to keep disk drive, then picks internet sharing and presses Done. Neither pick is
		// kept: the stored type falls back to charge only, and the card returns to the phone.
		pick(screen.findViewById(R.id.listview), text(R.string.usb_disk_drive));
		choose(screen, text(R.string.usb_internet_sharing));
		assertEquals("Charge Only", pref("previous_type")); // disk drive, now locked, is not kept
		until("storage back to the phone", () -> !shared());
	}

	@Test
	public void withoutCableShowsDialog() throws Exception {
		host.plug(false);
		open(SwitchUsbSettings.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.msg_when_usb_disconnected), shadowOf(dialog).getMessage());
		// Confirming the dialog must close the screen itself, not only the dialog.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until("closed", () -> shown(SwitchUsbSettings.class) == null);
	}

	@Test
	public void restoreSettingsChangesDefaultAndAskMe() throws Exception {
		open(RestoreUsbSettings.class);
		RestoreUsbSettings screen = await(RestoreUsbSettings.class);
		ListView list = screen.getListView();
		// Opens a choice dialog. The label picked there is saved only after the positive button is
		// pressed.
		list.performItemClick(null, 0, 0); // default connection type
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		pick(dialog.getListView(), text(R.string.usb_disk_drive));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until("default saved", () -> pref("default_type").equals("Disk drive"));
		assertEquals(text(R.string.usb_disk_drive), screen.findPreference("connection_type").getSummary());
		list.performItemClick(null, 1, 1); // ask me
		// pref() yields the string "true" once the ask-me row has set dont_ask.
		assertEquals("true", pref("dont_ask"));
	}
}
