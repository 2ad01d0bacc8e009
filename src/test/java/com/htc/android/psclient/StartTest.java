/*
 * Runs the host's whole start sequence with the cable reported connected and two screens requested
 * through system properties. The overridden dispatch() records each activity's simple name the
 * first time it appears. The test then checks that the connection-type popup came first, that both
 * requested screens were drawn, that at least six shots were taken and that no service outlived
 * the run.
 */
package com.htc.android.psclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import host.Start;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@After
	public void clear() {
		// Start reads these properties, so they are cleared to keep them out of later tests in the
		// same JVM.
		System.clearProperty("start.cable");
		System.clearProperty("start.open");
	}

	/** The start boots the app, and the cable reported connected brings up the popup by itself. */
	@Test
	public void cableOpensPopupAndScreensAreDrawn() throws Exception {
		System.setProperty("start.cable", "true");
		System.setProperty("start.open", "PSClient,PCSyncSettings");
		final List<String> seen = new ArrayList<String>();
		Start start = new Start() {
			@Override
			public void dispatch() throws Exception {
				super.dispatch();
				for (ActivityController<? extends Activity> c : activities) {
					String name = c.get().getClass().getSimpleName();
					if (!seen.contains(name)) {
						seen.add(name);
					}
				}
			}
		};
		start.run();
		assertEquals("UsbConnectionSettings", seen.get(0));
		assertTrue(seen.contains("PSClient") && seen.contains("PCSyncSettings"));
		assertTrue(start.shots >= 6);
		assertTrue(start.services.isEmpty());
	}
}
