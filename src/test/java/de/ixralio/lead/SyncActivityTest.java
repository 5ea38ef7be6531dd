/*
 * Tests SyncActivity's screen and menu under Robolectric: the device id and QR code, the
 * PIN-guarded menu items, the camera permission and config scan, the reset, settings and the about
 * dialog. setUp gives the device a fixed ANDROID_ID before building the activity. The helpers
 * click menu items, tap the PIN keypad's Buttons in the dialog held by LeadApp.alertDialog, and
 * read all the texts in the window. Each helper idles the main looper so that dialogs and posted
 * work have run before anything is asserted.
 */
package de.ixralio.lead;

import static android.os.Looper.getMainLooper;
import static de.ixralio.lead.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings.Secure;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.andrognito.pinlockview.PinLockView;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.orm.SugarRecord;

import de.ixralio.lead.activity.SettingsActivity;
import de.ixralio.lead.activity.SyncActivity;
import de.ixralio.lead.application.LeadApp;
import de.ixralio.lead.model.Exhibitor;
import de.ixralio.lead.model.Guest;
import de.ixralio.lead.model.Lead;
import de.ixralio.lead.util.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {
	private SyncActivity activity;

	@Before
	public void setUp() {
		TestSupport.initDb();
		// Set after initDb, which writes another id, so this value wins; it must come before the
		// activity is built, which reads the id.
		Secure.putString(app().getContentResolver(), Secure.ANDROID_ID, "dev-4711");
		activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Types the PIN on the keypad of the open PIN dialog.
	 */
	private void pin(String pin) {
		// LeadApp.alertDialog is static, so it must hold the PIN dialog that the last menu click
		// opened.
		PinLockView keypad = LeadApp.alertDialog.findViewById(R.id.pin_lock_view);
		for(char digit : pin.toCharArray()) {
			// For each digit, every keypad child is scanned and only the Button labelled with that
			// digit is clicked; Spaces and other keys are skipped, and a digit with no key types
			// nothing.
			for(int i = 0; i < keypad.getChildCount(); i++) {
				View key = keypad.getChildAt(i);
				if(key instanceof Button && ((Button) key).getText().toString().equals(String.valueOf(digit))) key.performClick();
			}
		}
		shadowOf(getMainLooper()).idle();
	}

	private boolean screenShows(int text) {
		shadowOf(getMainLooper()).idle();
		// Compares against the resolved resource string, found as a substring of all texts joined
		// by new lines.
		return TestSupport.texts(activity.getWindow().getDecorView()).contains(activity.getString(text));
	}

	@Test
	public void showsDeviceIdAndQrCode() {
		assertEquals("Device ID: dev-4711", ((TextView) activity.findViewById(R.id.device_id)).getText().toString());
		assertNotNull(((ImageView) activity.findViewById(R.id.qr_code)).getDrawable());
	}

	@Test
	public void pinUnlocksUrlField() {
		EditText url = activity.findViewById(R.id.url);
		assertFalse(url.isEnabled());
		menu(R.id.menuUrl);
		// A wrong six-digit PIN closes the dialog but leaves the field disabled.
		pin("123456");
		assertFalse(LeadApp.alertDialog.isShowing());
		assertFalse(url.isEnabled());

		menu(R.id.menuUrl);
		// The menu opens the dialog again after the failed attempt.
		assertTrue(LeadApp.alertDialog.isShowing());
		// Only this PIN unlocks; the reset and settings tests use it too.
		pin("102004");
		assertFalse(LeadApp.alertDialog.isShowing());
		assertTrue(url.isEnabled());
	}

	@Test
	public void scanConfigCode() {
		menu(R.id.menuScan);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The activity asks for the camera with request code 815; Robolectric shows no permission
		// dialog, so the test calls the callback with a denial itself.
		assertEquals(815, request.requestCode);
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
		activity.onRequestPermissionsResult(815, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(screenShows(R.string.no_permission));

		// Once the permission is granted, the same menu item starts the scanner instead of asking.
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
		EditText url = activity.findViewById(R.id.url);
		menu(R.id.menuScan);
		// peek leaves the intent queued, so scanResult can still take it off.
		Intent scan = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals(Intents.Scan.ACTION, scan.getAction());
		assertEquals("QR_CODE", scan.getStringExtra(Intents.Scan.FORMATS));
		// From a JSON code, the u field becomes the URL.
		TestSupport.scanResult(activity, "{\"u\": \"https://leads.example.com/fair\"}");
		assertEquals("https://leads.example.com/fair", url.getText().toString());

		menu(R.id.menuScan);
		// A code that is not JSON is taken as the URL itself.
		TestSupport.scanResult(activity, "https://other.example.com/");
		assertEquals("https://other.example.com/", url.getText().toString());

		menu(R.id.menuScan);
		TestSupport.scanResult(activity, "{\"x\": 1}");
		// JSON without u leaves the previous URL and shows the invalid-code message.
		assertEquals("https://other.example.com/", url.getText().toString());
		assertTrue(screenShows(R.string.invalid_config_code));
	}

	@Test
	public void resetWipesEventData() throws Exception {
		TestSupport.storeEvent();
		new Lead().save();
		Settings settings = TestSupport.settings();
		settings.setExhibitorId(1);
		settings.setExhibitorName("Anna Berger");
		settings.setEventId(7);
		settings.setEventTitle("Fair");
		settings.setDebug(true);
		settings.setConfigured(true);
		// The activity from setUp was built before these settings, so a new one is built to show
		// the event title as its subtitle.
		activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
		assertEquals("Fair", activity.getSupportActionBar().getSubtitle().toString());

		menu(R.id.menuReset);
		// Reset needs the PIN first and then a confirmation dialog.
		pin("102004");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();

		// The counts are summed so that one assert covers all three tables; any leftover row makes
		// the sum non-zero.
		assertEquals(0, SugarRecord.count(Lead.class) + SugarRecord.count(Exhibitor.class) + SugarRecord.count(Guest.class));
		assertEquals(0, settings.getExhibitorId());
		// The name is reset to an empty string but the title to null, and these asserts fix that
		// difference.
		assertEquals("", settings.getExhibitorName());
		assertEquals(0, settings.getEventId());
		assertNull(settings.getEventTitle());
		assertNull(activity.getSupportActionBar().getSubtitle());
		assertFalse(settings.getDebug());
		assertTrue(settings.isNotConfigured());
	}

	@Test
	public void settingsOpenAfterPin() {
		menu(R.id.menuSettings);
		pin("102004");
		// The intent is only started once the right PIN has been typed.
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutShowsVersionAndDeviceId() {
		menu(R.id.menuInfo);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(about).getMessage().toString();
		assertTrue(message, message.contains("Version 1.0 (1)") && message.contains("Device ID: dev-4711"));
		// qr_code is looked up in the about dialog's own views, not in the activity's layout.
		assertEquals(View.VISIBLE, about.findViewById(R.id.qr_code).getVisibility());
	}
}
