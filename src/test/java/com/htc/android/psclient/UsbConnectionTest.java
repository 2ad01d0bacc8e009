/*
 * Checks how the app reacts to a USB cable on a simulated phone. Each test works the
 * connection-type popup and related screens, then checks several outcomes: the notification text,
 * the "previous_type" and "default_type" preferences in "pimSyncPref", and side effects such as
 * shared storage, a running PSService or ADB being on. The PhoneCase helpers drive the shared
 * host: boot, plugIn, await, choose, until, note and pref. Tests that need stored preferences
 * write them before boot, so the first plug already sees them.
 */
package com.htc.android.psclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import java.net.Socket;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Plugging the cable: the connection-type popup, its types, "don't ask again", unplugging. */
public class UsbConnectionTest extends PhoneCase {
	@Test
	public void doneAppliesEachOfferedType() throws Exception {
		boot();
		plugIn();
		// Each row pairs the value saved under "previous_type" with the label the popup shows. The
		// loop applies them in this order.
		String[][] types = {{"Disk drive", text(R.string.usb_disk_drive)},
				{"Mobile network sharing", text(R.string.usb_internet_sharing)},
				{"Charge Only", text(R.string.usb_charge_only)}};
		for (String[] type : types) {
			choose(await(UsbConnectionSettings.class), type[1]);
			// Waiting for the notification first means the choice has been applied before the
			// preference is read.
			until(type[1] + " notified", () -> type[1].equals(note(NOTE)));
			assertEquals(type[0], pref("previous_type"));
			// Only the disk-drive type is expected to share storage.
			if (type[0].equals("Disk drive"))
				until("storage shared", () -> shared());
			// The popup is reopened so the next round starts from it, as the first round did.
			open(UsbConnectionSettings.class);
		}
	}

	@Test
	public void backAppliesTheClickedType() throws Exception {
		boot();
		plugIn();
		UsbConnectionSettings popup = await(UsbConnectionSettings.class);
		// Only a row is picked and Done is never pressed, so the Back key release alone has to
		// apply the picked type.
		pick(popup.findViewById(R.id.listview), text(R.string.usb_internet_sharing));
		popup.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		until("sharing notified", () -> text(R.string.usb_internet_sharing).equals(note(NOTE)));
		assertEquals("Mobile network sharing", pref("previous_type"));
	}

	/** A saved type this phone does not offer checks no row: Done, a timeout apply nothing. */
	@Test
	public void typeNotOfferedHereIsNotApplied() throws Exception {
		// Written before boot so that the first plug finds a saved type that matches none of the
		// offered rows.
		host.app.getSharedPreferences("pimSyncPref", 0).edit().putString("default_type", "Media Sync")
				.putString("previous_type", "Media Sync").commit();
		boot();
		plugIn();
		UsbConnectionSettings popup = await(UsbConnectionSettings.class);
		// With no checked row, Done only finishes the popup.
		popup.findViewById(R.id.done).performClick();
		assertTrue(popup.isFinishing());
		open(UsbConnectionSettings.class);
		UsbConnectionSettings timedOut = await(UsbConnectionSettings.class);
		// The timeout broadcast closes the reopened popup without applying anything either.
		host.app.sendBroadcast(new Intent("INTENT_CLOSE_BY_TIMEOUT"));
		until("closed by timeout", () -> timedOut.isFinishing());
		// The switch screen's Done, like the popup's, must finish without applying the seeded
		// type.
		open(SwitchUsbSettings.class);
		SwitchUsbSettings screen = await(SwitchUsbSettings.class);
		screen.findViewById(R.id.done).performClick();
		assertTrue(screen.isFinishing());
		open(RestoreUsbSettings.class);
		// Confirming the first row of the restore list must still leave "default_type" at the
		// seeded value.
		await(RestoreUsbSettings.class).getListView().performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Media Sync", pref("default_type"));
		// No notification may have been posted by any of the steps above.
		assertNull(note(NOTE));
	}

	@Test
	public void pcSyncStartsServersAndOpensSyncScreenOncePcAnswers() throws Exception {
		boot();
		plugIn();
		// This is a plain assertEquals, not an until, so the notification must already be set when
		// choose returns.
		choose(await(UsbConnectionSettings.class), text(R.string.usb_htc_sync));
		assertEquals(text(R.string.usb_htc_sync), note(NOTE));
		UsbPCCDetectingActivity detecting = await(UsbPCCDetectingActivity.class);
		assertTrue(host.services.containsKey(PSService.class.getName()));
		// ADB must be on and also flagged as started by the app itself.
		until("ADB enabled by the app", () -> adb() && UsbStartAdbService.isAdbStartByMe(host.app));
		// The test plays the PC with a local socket. The written line must reach the app's server
		// before the sync screen opens, and the socket closes once that screen has appeared.
		try (Socket pc = new Socket("127.0.0.1", 7890)) {
			pc.getOutputStream().write("AT+CGSN\r".getBytes());
			await(PCSyncSettings.class);
		}
		assertTrue(detecting.isFinishing());
	}

	@Test
	public void detectingShowsErrorWhenNoPcAnswers() throws Exception {
		// The detecting screen is opened directly, with no boot and no plug.
		open(UsbPCCDetectingActivity.class);
		// The test waits until UsbStartAdbService is running, so the detecting thread exists
		// before it is looked up by name.
		until("detecting", () -> host.services.containsKey(UsbStartAdbService.class.getName()));
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("PCC_DETECTING_THREAD"))
				t.interrupt(); // ends the 60 s wait now
		until("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && text(
				R.string.title_connect_error).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	@Test
	public void dontAskAgainAppliesDefaultOnNextPlug() throws Exception {
		// The default is seeded before boot. After ticking the checkbox and choosing Charge Only,
		// the next plug must apply the seeded disk-drive default rather than the choice just made.
		host.app.getSharedPreferences("pimSyncPref", 0).edit().putString("default_type", "Disk drive").commit();
		boot();
		plugIn();
		UsbConnectionSettings popup = await(UsbConnectionSettings.class);
		popup.findViewById(R.id.checkbox).performClick();
		choose(popup, text(R.string.usb_charge_only));
		plugIn();
		until("default applied", () -> text(R.string.usb_disk_drive).equals(note(NOTE)));
		assertEquals("Disk drive", pref("previous_type"));
		until("storage shared", () -> shared());
		// Because the default was applied, no popup may be shown on the second plug.
		assertNull(shown(UsbConnectionSettings.class));
	}

	@Test
	public void unplugClosesPopupStopsPsServiceAndClearsNotification() throws Exception {
		boot();
		// PSService is started by hand so the test can see the unplug stop it.
		host.app.startService(new Intent(host.app, PSService.class));
		plugIn();
		choose(await(UsbConnectionSettings.class), text(R.string.usb_charge_only));
		open(UsbConnectionSettings.class);
		UsbConnectionSettings popup = await(UsbConnectionSettings.class);
		// The cable is pulled while the reopened popup is still showing.
		host.plug(false);
		until("popup closed", () -> popup.isFinishing());
		until("PSService stopped", () -> !host.services.containsKey(PSService.class.getName()));
		assertNull(note(NOTE));
	}
}
