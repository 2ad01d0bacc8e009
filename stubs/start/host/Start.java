/*
 * step alternates idling the main looper with dispatch, which turns the service and activity
 * intents Robolectric records into controllers kept in services and activities; run waits about a
 * second of such steps after each action, and finish tears both collections down.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.ServiceManager;
import android.os.storage.IMountService;
import android.view.View;
import android.widget.ListView;
import com.htc.android.psclient.R;
import com.htc.android.psclient.UsbConnectedReceiver;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The start: runs the app under Robolectric the way the phone would, doing the system's part
 * only. It gives the phone the model "sdk", installs the phone's apps that the app talks to
 * (InternetSharing, BackupApps), delivers BOOT_COMPLETED, reports the USB cable (sysfs node and
 * usb_status broadcast; an unplug ends the storage's sharing with the PC as the mount service
 * does), brings up each service and activity the app starts (Robolectric only records those
 * intents), installs an apk the app hands to the system installer,
 * taps the connection type named in start.choose in the popup, opens the screens named in
 * start.open as a user would ("notification" opens the latest notification), writes a PNG of each
 * screen to target/screens/ when it comes up and when the run ends, and keeps the main looper
 * running for start.seconds so a PC-side client can reach the app's loopback ports. Run it
 * through stubs/phone.sh (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	static final String CABLE_NODE = "/sys/devices/platform/msm_hsusb/usb_cable_connect";
	static final String PACKAGE = "com.htc.android.psclient.";

	public final Application app = RuntimeEnvironment.getApplication();
	public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	int startId;
	public int shots;

	public Start() {
		ShadowSystemProperties.override("ro.product.model", "sdk");
		app.registerReceiver(new InternetSharing(), new IntentFilter(InternetSharing.STOP));
		BackupApps.install(app);
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// Screens from an earlier run are deleted first so that the shot numbers, which restart at
		// 01, do not mix with old files.
		File[] old = new File(System.getProperty("screens.dir", "target/screens")).listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		PhoneProvider.registerAll();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		step(1000);
		if (Boolean.getBoolean("start.cable")) {
			plug(true);
			step(1000);
			choose(System.getProperty("start.choose", ""));
		}
		for (String name : System.getProperty("start.open", "").split(",")) {
			if (name.equals("notification")) {
				openNotification();
			} else if (!name.isEmpty()) {
				app.startActivity(new Intent().setClassName(app, PACKAGE + name)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			step(1000);
		}
		// With start.seconds unset this is 0, so the loop is skipped and the run ends at once.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 0);
		while (System.currentTimeMillis() < end) {
			step(100);
		}
		for (ActivityController<? extends Activity> c : activities) {
			screenshot(c.get(), "end");
		}
		finish();
	}

	/** Ends the app's timers as the end of its process would: the popup's 10 s close timer. */
	public void endTimers() {
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.getBroadcastReceiver() instanceof UsbConnectedReceiver) {
				((UsbConnectedReceiver) w.getBroadcastReceiver()).closeUSBUI(app, "process ended");
			}
		}
	}

	/** Ends the run as the phone's shutdown would: every activity and service goes down. */
	public void finish() {
		endTimers();
		for (ActivityController<? extends Activity> c : activities) {
			c.pause().stop().destroy();
		}
		activities.clear();
		for (ServiceController<? extends Service> c : services.values()) {
			c.destroy();
		}
		services.clear();
		ShadowLooper.idleMainLooper();
	}

	/** Plugs or unplugs the cable as the phone reports it: the sysfs node, then usb_status. */
	public void plug(boolean connected) throws Exception {
		try (FileWriter w = new FileWriter(CABLE_NODE)) {
			w.write(connected ? "1\n" : "0\n");
		}
		if (!connected) {
			// An unplug clears the mass storage flag before usb_status goes out, so receivers of
			// that broadcast already see sharing ended.
			IMountService.Stub.asInterface(ServiceManager.getService("mount")).setUsbMassStorageEnabled(false);
		}
		app.sendBroadcast(new Intent("psclient.intent.action.usb_status")
				.putExtra("usb_status", connected ? BatteryManager.BATTERY_PLUGGED_USB : 0));
	}

	/** Taps the connection type with the label in the open popup, then Done, as a user would. */
	void choose(String label) throws Exception {
		for (ActivityController<? extends Activity> c : activities) {
			ListView list = c.get().findViewById(R.id.listview);
			for (int i = 0; list != null && i < list.getCount(); i++) {
				if (label.equals(list.getItemAtPosition(i).toString())) {
					list.performItemClick(null, i, i);
					c.get().findViewById(R.id.done).performClick();
					step(1000);
					return;
				}
			}
		}
	}

	public void openNotification() throws Exception {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		if (!all.isEmpty() && all.get(all.size() - 1).contentIntent != null) {
			all.get(all.size() - 1).contentIntent.send();
		}
	}

	/** Runs the main looper for about ms of real time, bringing up what the app asked for. */
	public void step(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			dispatch();
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}

	@SuppressWarnings("unchecked")
	public void dispatch() throws Exception {
		Intent intent;
		// Stops are handled before starts, so a service stopped and started in one pass is rebuilt
		// rather than kept.
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> c = services.remove(className(intent, true));
			if (c != null) {
				c.destroy();
			}
		}
		// a service that called stopSelf() ends as well
		for (String name : new ArrayList<>(services.keySet())) {
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
				services.remove(name).destroy();
			}
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = className(intent, true);
			// A bound intent is skipped once per bind, so a bind is not turned into a start; an
			// intent that resolves to no class is dropped.
			if (name == null || HostContext.wasBound(intent)) {
				continue;
			}
			ServiceController<? extends Service> c = services.get(name);
			if (c == null) {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, c);
			}
			c.withIntent(intent).startCommand(0, ++startId);
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			String name = className(intent, false);
			if (name == null) {
				if ("application/vnd.android.package-archive".equals(intent.getType())) {
					install(intent.getData().getPath());
				}
				continue;
			}
			ActivityController<? extends Activity> c =
					Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup();
			activities.add(c);
			screenshot(c.get(), "start");
		}
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (activities.get(i).get().isFinishing()) {
				activities.remove(i).pause().stop().destroy();
			}
		}
	}

	/**
	 * The system installer: installs the apk's package and tells the receivers that the manifest
	 * names for PACKAGE_ADDED (Robolectric drops their <data>, so they are called here).
	 */
	void install(String apk) throws Exception {
		PackageInfo info = app.getPackageManager().getPackageArchiveInfo(apk, 0);
		if (info == null) {
			return;
		}
		shadowOf(app.getPackageManager()).installPackage(info);
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", info.packageName, null));
		for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(added, 0)) {
			((BroadcastReceiver) Class.forName(ri.activityInfo.name).getDeclaredConstructor().newInstance())
					.onReceive(app, added);
		}
	}

	/** The class an intent names, or the one the manifest resolves it to. */
	String className(Intent intent, boolean service) {
		ComponentName cn = intent.getComponent();
		if (cn != null) {
			return cn.getClassName();
		}
		ResolveInfo ri = service ? app.getPackageManager().resolveService(intent, 0)
				: app.getPackageManager().resolveActivity(intent, 0);
		if (ri == null) {
			return null;
		}
		return service ? ri.serviceInfo.name : ri.activityInfo.name;
	}

	/** Draws the screen, and the dialog it shows over itself, each to a PNG. */
	void screenshot(Activity activity, String when) throws Exception {
		String name = activity.getClass().getSimpleName() + "-" + when;
		draw(activity.getWindow().getDecorView(), name);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && ((ContextWrapper) dialog.getContext()).getBaseContext() == activity) {
			draw(dialog.getWindow().getDecorView(), name + "-dialog");
		}
	}

	void draw(View root, String name) throws Exception {
		// A view never laid out has width 0 and cannot back a bitmap, so it gets no file.
		if (root.getWidth() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File(System.getProperty("screens.dir", "target/screens"));
		dir.mkdirs();
		File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file);
	}
}
