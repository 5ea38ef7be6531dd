/*
 * Checks MailActivity's SMTP form. It must load stored settings, keep STARTTLS and SSL/TLS
 * mutually exclusive, enable Save only after a successful test mail, store the form on Save and
 * fill it from a scanned JSON config. The test mail goes to a GreenMail SMTP server on a local
 * port. test presses the test button and waits for the resulting toast, because that result
 * arrives asynchronously.
 */
package de.ixralio.lead;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.ixralio.lead.activity.CustomScannerActivity;
import de.ixralio.lead.activity.MailActivity;
import de.ixralio.lead.util.Settings;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MailActivityTest {
	private MailActivity activity;

	@Before
	public void setUp() {
		TestSupport.initDb();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Port 0 lets the system choose a free port, which is released when the socket closes.
	 */
	private static int freePort() throws Exception {
		try(ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Polls until the latest toast shows exactly the given text.
	 */
	private void test(String toast) throws Exception {
		activity.findViewById(R.id.test_config).performClick();
		TestSupport.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void testsAgainstSmtpServerAndSaves() throws Exception {
		int port = freePort();
		// The stored port is a second free port on which nothing listens, so the first test mail
		// must fail.
		TestSupport.settings().saveSettings("fair@example.com", "", "127.0.0.1", String.valueOf(freePort()), true, false, "fair", "secret");
		activity = Robolectric.buildActivity(MailActivity.class).setup().get();
		assertEquals("fair@example.com|127.0.0.1|fair|secret", text(R.id.email) + "|" + text(R.id.server) + "|" + text(R.id.username) + "|" + text(R.id.password));
		CompoundButton starttls = activity.findViewById(R.id.starttls), ssl = activity.findViewById(R.id.ssltls);
		assertTrue(starttls.isChecked() && !ssl.isChecked());
		// Checking one mode unchecks the other. The last click turns STARTTLS off as well, so
		// neither mode is on when the form is saved.
		ssl.performClick();
		assertFalse(starttls.isChecked());
		starttls.performClick();
		assertFalse(ssl.isChecked());
		starttls.performClick();

		test("Test mail failed");
		// A failed test leaves Save disabled.
		assertFalse(activity.findViewById(R.id.save_config).isEnabled());

		// GreenMail listens on the port reserved first and accepts the user and password the form
		// holds.
		GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		greenMail.setUser("fair@example.com", "fair", "secret");
		greenMail.start();
		try {
			((EditText) activity.findViewById(R.id.port)).setText(String.valueOf(port));
			// With the port field pointed at GreenMail, the retest must deliver exactly one
			// message.
			test("Test mail sent");
			assertEquals(1, greenMail.getReceivedMessages().length);
		} finally {
			greenMail.stop();
		}
		assertTrue(activity.findViewById(R.id.save_config).isEnabled());
		activity.findViewById(R.id.save_config).performClick();
		Settings settings = TestSupport.settings();
		assertEquals(String.valueOf(port), settings.getPort());
		// Neither security mode is stored, matching the last click on STARTTLS.
		assertFalse(settings.getStartTls() || settings.getSslTls());
		assertTrue(settings.isMailConfigured());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void scannedConfigFillsFields() {
		// Camera permission is granted so the scan item can open the scanner activity.
		shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CAMERA);
		TestSupport.settings().setScanviewFlash(true);
		activity = Robolectric.buildActivity(MailActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menuScan);
		assertEquals(CustomScannerActivity.class.getName(), shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
		// Per the assertions, keys e, s, p, u and pwd fill email, server, port, user and password;
		// t and ssl set the STARTTLS and SSL/TLS switches.
		TestSupport.scanResult(activity, "{\"e\":\"a@b.de\",\"s\":\"smtp.b.de\",\"p\":\"465\",\"t\":false,\"ssl\":true,\"u\":\"a\",\"pwd\":\"pw\"}");
		assertEquals("a@b.de|smtp.b.de|465|a|pw", text(R.id.email) + "|" + text(R.id.server) + "|" + text(R.id.port) + "|" + text(R.id.username) + "|" + text(R.id.password));
		assertTrue(((CompoundButton) activity.findViewById(R.id.ssltls)).isChecked());
		assertFalse(((CompoundButton) activity.findViewById(R.id.starttls)).isChecked());

		// An array, an object without the expected keys, and a null email are all rejected, and
		// the fields keep the values from the first scan.
		for(String code : new String[]{"[1]", "{\"x\":1}", "{\"e\":null}"}) {
			// Reset so a toast from an earlier case cannot satisfy the check.
			ShadowToast.reset();
			shadowOf(activity).clickMenuItem(R.id.menuScan);
			TestSupport.scanResult(activity, code);
			assertEquals(code, "Invalid config code", ShadowToast.getTextOfLatestToast());
			assertEquals("a@b.de", text(R.id.email));
		}
	}
}
