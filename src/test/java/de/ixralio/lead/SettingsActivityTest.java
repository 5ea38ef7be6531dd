/*
 * Exercises SettingsActivity: the info panels after an event is stored, the beep and flash
 * switches that write straight to Settings, the hidden debug toggle on the general header, and the
 * mail menu. It also checks that the disclaimer switch differs from the others, being stored only
 * through the Save menu. Reset asks for confirmation before it clears anything. Each test starts
 * from TestSupport.initDb.
 */
package de.ixralio.lead;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import de.ixralio.lead.activity.MailActivity;
import de.ixralio.lead.activity.SettingsActivity;
import de.ixralio.lead.model.Lead;
import de.ixralio.lead.util.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private final Settings settings = TestSupport.settings();

	@Before
	public void setUp() {
		TestSupport.initDb();
	}

	@Test
	public void switchesFlashDebugAndPanels() throws Exception {
		TestSupport.storeEvent();
		settings.setExhibitorId(1);
		settings.setEventId(7);
		settings.setEventTitle("Expo");
		Lead lead = new Lead();
		lead.setEid(1);
		lead.setGid(101);
		lead.setTransfered(true);
		lead.save();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		String info = ((TextView) activity.findViewById(R.id.database_info)).getText().toString();
		// The database panel counts the whole event. The exhibitor panel counts exhibitor 1, which
		// has 5 of the 6 questions.
		assertTrue(info, info.contains("Exhibitors: 2\nGuests: 4\nLeads: 1\nSynced: 1\nQuestions: 6\nOptions: 6\nEvent: Expo (7)"));
		info = ((TextView) activity.findViewById(R.id.exhibitor_info)).getText().toString();
		assertTrue(info, info.contains("Anna Berger (1)\nQuestions: 5\nOptions: 6\nLeads: 1\nSynced: 1"));
		assertTrue(((TextView) activity.findViewById(R.id.timezone_info)).getText().toString().contains("Offset: "));

		activity.findViewById(R.id.beep).performClick();
		assertTrue(settings.getBeep());
		CompoundButton flash = activity.findViewById(R.id.scanview_flash), alwaysOn = activity.findViewById(R.id.scanview_flash_always_on);
		flash.performClick();
		alwaysOn.performClick();
		assertTrue(settings.getScanviewFlash() && settings.getScanviewFlashAlwaysOn());
		// Turning flash off must also uncheck and disable always-on and clear both stored flags.
		flash.performClick();
		assertFalse(alwaysOn.isChecked() || alwaysOn.isEnabled() || settings.getScanviewFlashAlwaysOn() || settings.getScanviewFlash());

		TextView header = activity.findViewById(R.id.header_general);
		// Nine taps on the header leave debug off; the tenth turns it on.
		for(int i = 0; i < 9; i++) header.performClick();
		assertFalse(settings.getDebug());
		header.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.getDebug() && ((CompoundButton) activity.findViewById(R.id.debug_off)).isChecked());
		// A snackbar reports the change, and its action undoes it.
		assertTrue(TestSupport.texts(activity.getWindow().getDecorView()).contains("Debug on"));
		activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		assertFalse(settings.getDebug());

		shadowOf(activity).clickMenuItem(R.id.menuEmail);
		assertEquals(MailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void saveWritesAllAndResetClears() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The disclaimer switch is stored only by Save.
		activity.findViewById(R.id.disable_disclaimer_check).performClick();
		// The stored value reads true right after the click, and false once Save has written the
		// switch state.
		assertTrue(settings.getDisableDisclaimerCheck());
		shadowOf(activity).clickMenuItem(R.id.menuSave);
		assertFalse(settings.getDisableDisclaimerCheck());
		assertTrue(activity.isFinishing());

		settings.setExhibitorId(1);
		settings.setBeep(true);
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Reset asks first: the exhibitor id survives until the dialog's positive button is
		// pressed.
		shadowOf(activity).clickMenuItem(R.id.menuResetSettings);
		assertEquals(1, settings.getExhibitorId());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, settings.getExhibitorId());
		// After the reset the screen shows defaults, beep off and the disclaimer switch checked,
		// and Save stores exactly those.
		assertFalse(((CompoundButton) activity.findViewById(R.id.beep)).isChecked());
		assertTrue(((CompoundButton) activity.findViewById(R.id.disable_disclaimer_check)).isChecked());
		shadowOf(activity).clickMenuItem(R.id.menuSave);
		assertFalse(settings.getBeep());
		assertTrue(settings.getDisableDisclaimerCheck());
	}
}
