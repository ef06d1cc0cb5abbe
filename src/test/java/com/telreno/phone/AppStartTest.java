/*
 * Runs the real launch path under Robolectric. Singletons are reset, the OperatorServer is started
 * and the SIP service binding is wired up. The launcher intent is then shown, and the test waits
 * for the welcome screen to finish before following the activities it started. The assertions
 * check the final screen and that settings keep the server's address and receive a phone id.
 */
package com.telreno.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.ui.StartActivity;
import com.telreno.phone.other.ui.WelcomeActivity;
import com.telreno.stub.OperatorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, as its users start it: the launcher activity on a fresh install runs the
 * start-up chain against the web-service stand-in and ends on the start screen. Each screen that
 * comes to the front is printed with its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void aFreshInstallStartsOnTheStartScreen() throws Exception {
		// The reset must come before anything touches AppSettings or the databases, or state left
		// by an earlier test would leak in.
		TestSupport.resetSingletons();
		OperatorServer server = TestSupport.startServer();
		TestSupport.bindSipService();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.telreno.phone");
		// Confirms that the manifest's launcher entry is the welcome screen, so the chain tested
		// is the one a user starts.
		assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());

		Activity welcome = Screens.show(launcher);
		TestSupport.waitFor(() -> welcome.isFinishing());
		Activity start = Screens.followStarts();

		assertTrue(start instanceof StartActivity);
		// The server address written by startServer must survive the start-up chain unchanged.
		assertEquals("127.0.0.1:" + server.getPort(), AppSettings.getInstance().getServerUrls()[0]);
		assertEquals("1000", AppSettings.getInstance().getUserPhoneId());
		server.stop();
	}
}
