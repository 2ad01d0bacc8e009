/*
 * Runs PSService under Robolectric and talks to its AT-command server through a real loopback
 * socket from the test thread. The host object (Start) runs the main looper only when the test
 * calls dispatch or step, so the helpers either step it or sleep while they wait. setUp connects
 * and tearDown disconnects around every test, and the static helpers are shared with
 * BackupRestoreTest. The Clock shadow records what the app passes to AlarmManager.setTime.
 */
package com.htc.android.psclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Intent;
import android.provider.Settings;
import host.PhoneProvider;
import host.Start;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemProperties;

/** The PC-side client of the AT-command server that PSService runs on loopback port 7890. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AtCommandTest.Clock.class)
public class AtCommandTest {
	/** Keeps the time the app sets the system clock to. */
	@Implements(AlarmManager.class)
	public static class Clock extends ShadowAlarmManager {
		/**
		 * Static so the test can read it without the shadow instance.
		 */
		static long time;

		@Implementation
		protected void setTime(long millis) {
			time = millis;
		}
	}

	static final String OK = "\r\nOK\r\n", ERROR = "\r\nERROR\r\n";
	Start host;
	Socket pc;

	/** Starts PSService as UsbConnectedReceiver does, and connects as the PC tool does. */
	static Socket connect(Start host) throws Exception {
		PhoneProvider.registerAll();
		host.app.startService(new Intent(host.app, PSService.class));
		host.dispatch();
		// The connect is retried every 20 ms, 101 tries or about 2 s in all, because the port may
		// not be open yet; the last ConnectException is rethrown.
		for (int i = 0;; i++) {
			try {
				Socket pc = new Socket("127.0.0.1", 7890);
				pc.setSoTimeout(20000);
				return pc;
			} catch (java.net.ConnectException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(20);
			}
		}
	}

	/** Closes the client, stops PSService and waits for the server to end. */
	static void disconnect(Start host, Socket pc) throws Exception {
		pc.close();
		host.app.stopService(new Intent(host.app, PSService.class));
		host.dispatch();
		// Waiting for ObexAtCommandService.ATCmdFinished keeps one test's server from still
		// running when the next test connects.
		waitFor(host, () -> ObexAtCommandService.ATCmdFinished);
	}

	/** Runs the main looper until done holds (5 s at most). */
	static void waitFor(Start host, BooleanSupplier done) throws Exception {
		// 100 steps of 50 ms give the 5 s bound; done is checked once more after the loop so a
		// timeout fails the test.
		for (int i = 0; !done.getAsBoolean() && i < 100; i++) {
			host.step(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Sends one command line; returns the answer, running the main looper meanwhile if pump. */
	static String at(Start host, Socket pc, boolean pump, String command) throws Exception {
		pc.getOutputStream().write((command + "\r").getBytes());
		InputStream in = pc.getInputStream();
		StringBuilder answer = new StringBuilder();
		long end = System.currentTimeMillis() + 10000;
		// The answer is complete once it ends in OK, ERROR or ERROR: 3 followed by CRLF, the last
		// covering +CME ERROR: 3; after 10 s whatever has arrived is returned.
		while (!answer.toString().matches("(?s).*(OK|ERROR|ERROR: 3)\r\n") && System.currentTimeMillis() < end) {
			while (in.available() > 0) {
				// Bytes are cast to char one at a time, so only ASCII answers read back correctly.
				answer.append((char) in.read());
			}
			// Stepping the main looper lets work posted there run while the answer is awaited.
			if (pump) {
				host.step(50);
			} else {
				Thread.sleep(10);
			}
		}
		return answer.toString();
	}

	String at(String command) throws Exception {
		return at(host, pc, false, command);
	}

	@Before
	public void setUp() throws Exception {
		host = new Start();
		pc = connect(host);
	}

	@After
	public void tearDown() throws Exception {
		disconnect(host, pc);
	}

	@Test
	public void identityPinSerialAndClock() throws Exception {
		assertEquals("*\r\nE\r\n+CMEE\r\n+CFUN\r\n+CGMM\r\n+CGMR\r\n+CGMI\r\n+GMM\r\n+GMR\r\n+GMI\r\n+CGSN\r\n+CPIN\r\n"
				+ "+CCLK\r\n+CPROT\r\n+HTCBR\r\n" + OK, at("AT*"));
		String model = at("AT+CGMM"); // the model name the code keeps for this phone's project id
		assertTrue(model, model.endsWith(OK) && !model.startsWith("+CME"));
		assertEquals("HTC\r\n" + OK, at("at+cgmi"));
		assertEquals("+CPIN: READY\r\n" + OK, at("AT+CPIN?"));
		ShadowSystemProperties.override("ro.serialno", "HT04TPL00123");
		assertEquals("HT04TPL00123\r\n" + OK, at("AT+CGSN"));
		waitFor(host, () -> host.app.getSharedPreferences("pcsync", 0).getBoolean("pcc_is_on", false));

		TimeZone zone = TimeZone.getDefault();
		// The default zone is changed for the clock checks and restored in finally, so later tests
		// see the old one.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd,HH:mm:ss");
			String clock = at("AT+CCLK?");
			assertTrue(clock, clock.matches("\\+CCLK: \"[0-9/,:]{17}\\+22\"\r\n" + OK));
			// The prefix +CCLK: " is 8 characters long, so substring(8, 25) is the 17-character
			// time, which must lie within 5 s of now.
			assertTrue(Math.abs(format.parse(clock.substring(8, 25)).getTime() - System.currentTimeMillis()) < 5000);
			// the PC's clock in the phone's own zone (+22 quarters) sets the phone to that very time
			assertEquals(OK, at("AT+CCLK=\"24/05/06,12:00:00+22\""));
			assertEquals(format.parse("24/05/06,12:00:00").getTime() / 1000, Clock.time / 1000);
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals("\r\n+CME ERROR: 3\r\n", at("AT+CGMX"));
		assertEquals(ERROR, at("ATE0")); // no radio to pass it to
		// A '-' in place of the ',' between date and time is rejected.
		assertEquals(ERROR, at("AT+CCLK=\"24/05/06-12:00:00\""));
		// the model is not told while the pattern-locked keyguard is shown
		Settings.System.putInt(host.app.getContentResolver(), Settings.System.LOCK_PATTERN_ENABLED, 1);
		shadowOf(host.app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		assertEquals(ERROR, at("AT+CGMM"));
	}

	@Test
	public void serverOutlivesAClientGoneBeforeItsAnswers() throws Exception {
		pc.getOutputStream().write("AT+CGMI\rAT+CGMI\rAT+CGMI\r".getBytes());
		// The client leaves without reading its three answers.
		pc.close();
		// This socket replaces the one from setUp, so tearDown closes this one.
		pc = new Socket("127.0.0.1", 7890);
		pc.setSoTimeout(20000);
		assertEquals("HTC\r\n" + OK, at("AT+CGMI"));
	}

	/** An apk of the package, made by aapt from a one-line manifest, where the PC pushes it. */
	static File apk(String pkg) throws Exception {
		File manifest = new File("/data/local/tmp/AndroidManifest.xml");
		Files.writeString(manifest.toPath(), "<manifest package=\"" + pkg + "\"/>");
		File apk = new File("/data/local/tmp/" + pkg + ".apk");
		// Needs aapt on the path; -f overwrites an earlier apk, and a non-zero exit fails the
		// test.
		assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-F", apk.getPath())
				.inheritIO().start().waitFor());
		return apk;
	}

	@Test
	public void appInstallThroughTheInstallerRemovesTheTempApk() throws Exception {
		Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		File apk = apk("com.example.clock");
		assertEquals(OK, at("AT+HTCAPPINST=com.example.clock.apk"));
		// The test takes the apk file's disappearance as the sign that the install was handled.
		waitFor(host, () -> !apk.exists());
		Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
		// With the setting turned off, the command fails whatever file it names.
		assertEquals(ERROR, at("AT+HTCAPPINST=x.apk"));
		// the install service the PC starts hands the apk it names to the installer too
		File notes = apk("com.example.notes");
		// Only the file name is passed, as with the AT command; the file sits in /data/local/tmp,
		// where apk wrote it.
		host.app.startService(new Intent(host.app, AppInstallingService.class).putExtra("FILEPATH", notes.getName()));
		waitFor(host, () -> !notes.exists());
	}
}
