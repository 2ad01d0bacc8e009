/*
 * Base for the Robolectric tests. Before each test it builds a fresh host with its content
 * providers and a mounted storage card, clears the receiver's server-started flags and turns USB
 * mass storage off. After each test it ends the host's timers and tears down every activity and
 * service still alive. The helpers wait by stepping the host's clock in 50 ms steps (until,
 * await), open screens by intent and click list rows by label. They also read back notifications,
 * the pimSyncPref preferences and the ADB setting.
 */
package com.htc.android.psclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.ServiceManager;
import android.os.storage.IMountService;
import android.provider.Settings;
import android.widget.ListView;
import host.PhoneProvider;
import host.Start;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The start as host (a phone with its storage card mounted) and the steps the USB tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneCase {
	/**
	 * Icon id of the USB connection notification, used as the key passed to note().
	 */
	static final int NOTE = R.drawable.usb_to_pc_notify;
	Start host;

	@Before
	public void phone() throws Exception {
		host = new Start();
		PhoneProvider.registerAll();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a fresh process: no server has reported its start yet
		UsbConnectedReceiver.mObexServerStarted = false;
		UsbConnectedReceiver.mAtCommandServerStarted = false;
		// Every test starts with the storage card owned by the phone, so shared() reads false
		// until a test picks disk drive.
		mount().setUsbMassStorageEnabled(false);
	}

	/** Stops every screen and service the app brought up. */
	@After
	public void stop() throws Exception {
		host.endTimers();
		// Skips screens that are already destroyed, so only live ones go through pause, stop and
		// destroy.
		for (ActivityController<? extends Activity> c : host.activities)
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
		for (ServiceController<?> c : host.services.values())
			c.destroy();
	}

	void boot() throws Exception {
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		until("ObexService up", () -> host.services.containsKey(ObexService.class.getName()));
	}

	/** Reports the cable plugged (after a short unplug, so the receiver sees a change). */
	void plugIn() throws Exception {
		host.plug(false);
		host.step(50);
		host.plug(true);
	}

	/** Clicks the row showing the label. */
	static void pick(ListView list, String label) {
		// Clicks every row whose text matches, not only the first. With no match nothing is
		// clicked, and the caller's later checks fail instead.
		for (int i = 0; i < list.getCount(); i++)
			if (label.equals(list.getItemAtPosition(i).toString()))
				list.performItemClick(null, i, i);
	}

	/** Selects the row with the label in a connection-type list and presses Done. */
	static void choose(Activity a, String label) {
		pick(a.findViewById(R.id.listview), label);
		a.findViewById(R.id.done).performClick();
	}

	static IMountService mount() {
		return IMountService.Stub.asInterface(ServiceManager.getService("mount"));
	}

	static boolean shared() {
		try {
			return mount().isUsbMassStorageEnabled();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	void until(String what, BooleanSupplier ok) throws Exception {
		// Polls at most 100 times, 50 ms of host time apart (about five seconds). It then asserts
		// once more, so the failure message names what was awaited.
		for (int i = 0; i < 100 && !ok.getAsBoolean(); i++)
			host.step(50);
		assertTrue(what, ok.getAsBoolean());
	}

	/** The newest open screen of the class, or null. */
	<T extends Activity> T shown(Class<T> cls) {
		// Walks from the newest controller backwards and skips screens that are finishing, so an
		// earlier instance being closed is never returned.
		for (int i = host.activities.size() - 1; i >= 0; i--) {
			Activity a = host.activities.get(i).get();
			if (cls.isInstance(a) && !a.isFinishing())
				return cls.cast(a);
		}
		return null;
	}

	<T extends Activity> T await(Class<T> cls) throws Exception {
		until(cls.getSimpleName() + " shown", () -> shown(cls) != null);
		return shown(cls);
	}

	void open(Class<? extends Activity> cls) throws Exception {
		// NEW_TASK is required because the start comes from the application context, not from an
		// activity.
		host.app.startActivity(new Intent(host.app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.dispatch();
	}

	String text(int id) {
		return host.app.getString(id);
	}

	/** The ticker of the notification with the given icon id, or null. */
	String note(int id) {
		Notification n = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(id);
		return n == null ? null : n.tickerText.toString();
	}

	String pref(String key) {
		// Appending "" turns a missing key into the string "null", so callers can compare with
		// equals() without a null check.
		return host.app.getSharedPreferences("pimSyncPref", 0).getAll().get(key) + "";
	}

	boolean adb() {
		return Settings.Secure.getInt(host.app.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) != 0;
	}
}
