/*
 * Intents naming other packages get no report, a backup always lands under VERSION, and a restore
 * merges over the data folder, leaving files found only there.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Stand-in for the phone's apps that back up and restore their own data for the PC tool (the
 * settings provider and the browser, the packages res/xml/dev_category_map.xml names). On
 * com.htc.android.pcsync.START_BACKUP for one of them it copies the package's data folder
 * /data/data/<package> into WORKING_FOLDER/<versionName>; on START_RESTORE it copies
 * WORKING_FOLDER/<RESTORE_VERSION> back. Then it reports BACKUP_REPORT or RESTORE_REPORT with
 * PKG_NAME and RETURN_CODE (0, or -1 when the copy fails), as holders of the app's report
 * permission (Robolectric hands a receiver registered with a permission only what is sent with
 * it). Installed by the start.
 */
public class BackupApps extends BroadcastReceiver {
	static final String PCSYNC = "com.htc.android.pcsync.";
	public static final List<String> PACKAGES = Arrays.asList("com.android.providers.settings", "com.android.browser");
	static final String VERSION = "1.0";

	/** Installs the packages, each with its data folder, and registers their receiver. */
	static void install(Context context) {
		for (String pkg : PACKAGES) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			info.versionName = VERSION;
			shadowOf(context.getPackageManager()).installPackage(info);
			new File("/data/data/" + pkg).mkdirs();
		}
		IntentFilter filter = new IntentFilter(PCSYNC + "START_BACKUP");
		filter.addAction(PCSYNC + "START_RESTORE");
		context.registerReceiver(new BackupApps(), filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String pkg = intent.getStringExtra("PKG_NAME");
		if (!PACKAGES.contains(pkg)) {
			return;
		}
		boolean backup = intent.getAction().equals(PCSYNC + "START_BACKUP");
		Path data = Path.of("/data/data", pkg);
		Path saved = Path.of(intent.getStringExtra("WORKING_FOLDER"),
				backup ? VERSION : intent.getStringExtra("RESTORE_VERSION"));
		int code = 0;
		try {
			if (backup) {
				copy(data, saved);
			} else {
				copy(saved, data);
			}
		} catch (IOException | RuntimeException e) {
			code = -1;
		}
		context.sendBroadcast(new Intent(PCSYNC + (backup ? "BACKUP_REPORT" : "RESTORE_REPORT"))
				.putExtra("PKG_NAME", pkg).putExtra("RETURN_CODE", code), "com.htc.android.psclient.permission.BACKUP_REPORT");
	}

	/** Copies the folder's files and folders into to, replacing what is there. */
	static void copy(Path from, Path to) throws IOException {
		// Files.walk yields each folder before its contents, so target folders exist before their
		// files are copied; a missing source throws, giving -1.
		try (Stream<Path> all = Files.walk(from)) {
			for (Path p : (Iterable<Path>) all::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
