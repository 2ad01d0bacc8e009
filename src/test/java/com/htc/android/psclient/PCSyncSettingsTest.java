/*
 * Drives the sync status screen by acting as the PC tool over a loopback socket on port 7990, and
 * checks the options screen's auto-connect checkbox. Each socket test first calls connect(). It
 * opens the screen, dials until the screen's listener accepts, and trades the READY_TO_SYNC and OK
 * greeting. After that, say() writes one newline-ended line and hear() reads until the expected
 * ending arrives. connect() sets the shared fields pc, screen and button, and the test bodies use
 * them. hangUp() closes pc so the screen's reader ends before the next test.
 */
package com.htc.android.psclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.widget.Button;
import android.widget.TextView;
import java.net.ConnectException;
import java.net.Socket;
import java.util.GregorianCalendar;
import org.junit.After;
import org.junit.Test;

/** The sync status screen with the PC tool on loopback port 7990, and its options screen. */
public class PCSyncSettingsTest extends PhoneCase {
	/**
	 * The PC tool's connection. It is null until connect() succeeds, and the reconnect test
	 * replaces it with a second socket.
	 */
	Socket pc;
	PCSyncSettings screen;
	Button button;

	@After
	public void hangUp() throws Exception {
		if (pc != null) {
			pc.close();
			host.step(500); // the screen's reader sees the close and ends before the next test
		}
	}

	/** Opens the screen and connects as the PC tool, which then says it is ready. */
	void connect() throws Exception {
		open(PCSyncSettings.class);
		screen = await(PCSyncSettings.class);
		button = screen.findViewById(R.id.syncButton);
		// Retries every 50 ms of looper time while the listener is not yet bound. On the 51st
		// refusal (i == 50) the ConnectException is rethrown.
		for (int i = 0; pc == null; i++) {
			try {
				pc = new Socket("127.0.0.1", 7990);
			} catch (ConnectException e) {
				if (i == 50)
					throw e;
				host.step(50);
			}
		}
		// Bounds every read in hear() to five seconds, so a silent phone fails the test instead of
		// hanging it.
		pc.setSoTimeout(5000);
		say("READY_TO_SYNC");
		hear("OK");
		until("Sync now enabled", () -> button.isEnabled() && shows(button, R.string.sync_now_label));
	}

	void say(String line) throws Exception {
		pc.getOutputStream().write((line + "\n").getBytes());
	}

	/** Reads what the phone sends until it ends with the text. */
	void hear(String end) throws Exception {
		StringBuilder got = new StringBuilder();
		// Reads one byte at a time and casts it to char, so it matches only single-byte replies.
		// Anything sent before the ending is kept and ignored; for example, "xx;START" satisfies
		// hear(";START").
		while (!got.toString().endsWith(end)) {
			int c = pc.getInputStream().read();
			// A read of -1 means the phone closed the socket, and the failure message shows what
			// had arrived before that.
			assertTrue("closed after " + got, c >= 0);
			got.append((char) c);
		}
	}

	boolean shows(TextView view, int id) {
		return view.getText().toString().equals(text(id));
	}

	TextView view(int id) {
		return screen.findViewById(id);
	}

	@Test
	public void syncNowAndCancel() throws Exception {
		connect();
		button.performClick();
		hear(";START");
		say("OK");
		until("synchronizing", () -> shows(view(R.id.sync_status_text), R.string.status_synchronizing)
				&& shows(button, R.string.sync_cancel_label) && button.isEnabled());
		button.performClick();
		hear(";STOP");
		say("OK");
		until("canceling", () -> shows(view(R.id.sync_status_text), R.string.status_canceling)
				&& shows(button, R.string.sync_now_label));
		// A sync cancelled by the PC is recorded in the history label as failed.
		assertTrue(shows(view(R.id.sync_history_text_label), R.string.status_sync_failed));
	}

	@Test
	public void failedSyncThenClosedConnection() throws Exception {
		connect();
		button.performClick();
		hear(";START");
		say("ERROR");
		until("sync failed", () -> shows(view(R.id.sync_history_text_label), R.string.status_sync_failed)
				&& button.isEnabled());
		// Closing from the PC side must turn the status to disconnected and disable the button.
		pc.close();
		until("disconnected", () -> shows(view(R.id.sync_status_text), R.string.status_disconnected)
				&& !button.isEnabled());
	}

	@Test
	public void reconnectedPcStaysConnectedWhenTheEarlierOneCloses() throws Exception {
		connect();
		host.step(500); // the reader pauses on the looper's clock, then waits for the next line
		Socket earlier = pc;
		// A second PC connects while the first is still open. The final check shows that closing
		// the earlier socket does not drop the newer connection.
		pc = new Socket("127.0.0.1", 7990);
		pc.setSoTimeout(5000);
		host.step(500);
		say("READY_TO_SYNC");
		hear("OK");
		earlier.close();
		host.step(500);
		say("READY_TO_SYNC");
		hear("OK");
		until("connected", () -> shows(view(R.id.sync_status_text), R.string.status_connected) && button.isEnabled());
	}

	@Test
	public void showsNewerOfContactsAndCalendarSyncTimes() throws Exception {
		ContentValues calendar = new ContentValues();
		// GregorianCalendar months count from zero. The contacts time written next is the later of
		// the two, so the screen must show it, with 00:30 formatted in 12-hour form as 12:30 AM.
		calendar.put("LastSyncTime", new GregorianCalendar(2010, 4, 6, 15, 7).getTimeInMillis());
		host.app.getContentResolver().update(Uri.parse("content://com.android.calendar/pcscSyncInfo"), calendar, null, null);
		ContentValues contacts = new ContentValues();
		contacts.put("LastSyncTime", new GregorianCalendar(2010, 4, 7, 0, 30).getTimeInMillis());
		host.app.getContentResolver().update(Uri.parse("content://com.android.contacts/pcscSyncInfo"), contacts, null, null);
		open(PCSyncSettings.class);
		screen = await(PCSyncSettings.class);
		assertEquals("2010/05/07 12:30 AM", view(R.id.sync_history_text).getText().toString());
	}

	@Test
	public void optionsKeepSyncOnConnect() throws Exception {
		open(PCSyncSettingsOptions.class);
		PCSyncSettingsOptions options = await(PCSyncSettingsOptions.class);
		assertTrue(((CheckBoxPreference) options.findPreference("pcsync_auto_connect")).isChecked());
		// Clicks the first preference row, which toggles the checkbox that starts checked.
		// Reopening the screen then shows the saved value.
		options.getListView().performItemClick(null, 0, 0);
		options.finish();
		// Lets the finish take effect, so the next open creates a fresh screen instead of finding
		// this one.
		host.dispatch();
		open(PCSyncSettingsOptions.class);
		options = await(PCSyncSettingsOptions.class);
		assertFalse(((CheckBoxPreference) options.findPreference("pcsync_auto_connect")).isChecked());
	}
}
