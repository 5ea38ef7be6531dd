/*
 * Robolectric tests of login, lead capture, survey round trips, editing from the lead list and the
 * sync items. Each test runs over a database that TestSupport prepares with an event, with camera
 * permission already granted. Codes reach the screens either through a scan click followed by
 * TestSupport.scanResult, or by handing a CodeActivity result to the activity that asked for it.
 * Intents are parcelled as on a device, so the leads they carry are separate objects from the
 * sender's.
 */
package de.ixralio.lead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.orm.SugarRecord;

import de.ixralio.lead.activity.CodeActivity;
import de.ixralio.lead.activity.LeadListActivity;
import de.ixralio.lead.activity.LeadScanActivity;
import de.ixralio.lead.activity.LoginActivity;
import de.ixralio.lead.activity.SurveyActivity;
import de.ixralio.lead.activity.SyncActivity;
import de.ixralio.lead.model.Exhibitor;
import de.ixralio.lead.model.Guest;
import de.ixralio.lead.model.Lead;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LeadCaptureTest {

	/**
	 * With the camera granted, a scan click starts the scanner at once instead of asking for
	 * permission.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.initDb();
		TestSupport.storeEvent();
		shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CAMERA);
	}

	/**
	 * The exhibitor id must be in the settings before the activity is built, since onCreate looks
	 * the exhibitor up.
	 */
	private static LeadScanActivity leadScreen() {
		TestSupport.settings().setExhibitorId(1);
		TestSupport.settings().setExhibitorName("Anna Berger");
		return Robolectric.buildActivity(LeadScanActivity.class).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * The click starts the scanner, and TestSupport.scanResult then delivers the code to the
	 * activity as the scan's answer.
	 */
	private static void scan(Activity activity, String code) {
		click(activity, R.id.scan);
		TestSupport.scanResult(activity, code);
		idle();
	}

	private static void enterCode(Activity activity, String code) {
		click(activity, R.id.enter_code);
		// The entry screen must be started for result with request code 1, REQUEST_CODE_ENTRY, or
		// CodeScanActivity would ignore its answer.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CodeActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.requestCode);
		// Hands over the typed code as CodeActivity does on OK.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(CodeActivity.CODE, code));
		idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Searches every text in the window, not just the layout, so shown messages are found as well.
	 */
	private static boolean shows(Activity activity, String text) {
		return TestSupport.texts(activity.getWindow().getDecorView()).contains(text);
	}

	/**
	 * The intent as the started activity gets it on a device: parceled, so its lead is a copy.
	 */
	private static Intent parceled(Intent intent) {
		// setDataPosition(0) rewinds the parcel before reading, and recycle returns it to the
		// pool.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/**
	 * The stored lead of exhibitor 1 for the guest with this gid, or null when none is saved.
	 */
	private static Lead leadOf(int gid) {
		return Lead.getLeadByExhibitorAndGuest(Exhibitor.getExhibitorByEid(1), Guest.getGuestByGid(gid));
	}

	@Test
	public void loginWithBadgeCode() {
		// The extra makes the login screen greet that exhibitor by name.
		Intent again = new Intent(TestSupport.app(), LoginActivity.class).putExtra(Exhibitor.EXTRA_EXHIBITOR, Exhibitor.getExhibitorByEid(2));
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, again).setup().get();
		assertEquals("Please log in again, Jonas Keller.", text(activity, R.id.login_info));

		// An unknown code leaves the stored exhibitor id at 0 and keeps the screen open.
		enterCode(activity, "1000-09999");
		assertTrue(shows(activity, "Unknown exhibitor code"));
		assertFalse(activity.isFinishing());
		assertEquals(0, TestSupport.settings().getExhibitorId());

		// A known code stores the id and name, opens the lead screen and finishes the login
		// screen.
		scan(activity, "1000-00001");
		assertEquals(1, TestSupport.settings().getExhibitorId());
		assertEquals("Anna Berger", TestSupport.settings().getExhibitorName());
		assertEquals(LeadScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void captureAndSaveLead() {
		LeadScanActivity activity = leadScreen();
		// A known guest's code shows the name and company from the guest record.
		scan(activity, "2000-00101");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lead_details).getVisibility());
		assertEquals("Maria Schulz", text(activity, R.id.name));
		assertEquals("Schulz Logistik", text(activity, R.id.company));
		click(activity, R.id.priority_warm);
		((EditText) activity.findViewById(R.id.comment)).setText("Wants a quote");
		click(activity, R.id.save);

		assertTrue(shows(activity, "Lead saved"));
		Lead lead = leadOf(101);
		// A guest lead is stored with an empty code, and saving marks it untransferred.
		assertEquals("", lead.getCode());
		assertEquals(Lead.PRIORITY_WARM, lead.getPriority());
		assertEquals("Wants a quote", lead.getComment());
		assertFalse(lead.getTransfered());
	}

	@Test
	public void unknownCodesAndSecondScan() {
		// With unknown persons switched off, an unknown code only shows a message and the details
		// stay hidden.
		TestSupport.settings().setScanUnknownPersons(false);
		LeadScanActivity activity = leadScreen();
		scan(activity, "3000-00001");
		assertTrue(shows(activity, "Unknown person"));
		assertEquals(View.GONE, activity.findViewById(R.id.lead_details).getVisibility());

		// The change counts for the next code, without rebuilding the screen.
		TestSupport.settings().setScanUnknownPersons(true);
		enterCode(activity, "3000-00001");
		assertEquals("New person (3000-00001)", text(activity, R.id.name));
		click(activity, R.id.save);
		Lead unknown = Lead.getLeadByExhibitorAndCode(Exhibitor.getExhibitorByEid(1), "3000-00001");
		// A lead without a guest has gid 0, and an untouched comment is stored as an empty string.
		assertEquals(0, unknown.getGid());
		assertEquals("", unknown.getComment());

		// A transferred lead scanned again is the same lead, saved as untransferred.
		scan(activity, "2000-00102");
		((EditText) activity.findViewById(R.id.comment)).setText("First talk");
		click(activity, R.id.save);
		Lead lead = leadOf(102);
		lead.setTransfered(true);
		lead.save();
		// Guest 101 has no lead here, so the empty comment shows that the field is reloaded rather
		// than left filled.
		scan(activity, "2000-00101");
		assertEquals("", text(activity, R.id.comment));
		scan(activity, "2000-00102");
		assertEquals("First talk", text(activity, R.id.comment));
		click(activity, R.id.save);
		// Two leads in all, the unknown code and guest 102, because the rescan updated the
		// existing row.
		assertEquals(2, SugarRecord.count(Lead.class));
		assertFalse(leadOf(102).getTransfered());
	}

	@Test
	public void surveyKeepsReturnedLead() {
		LeadScanActivity activity = leadScreen();
		// Without a shown lead, the survey item only shows a message and starts nothing.
		shadowOf(activity).clickMenuItem(R.id.menuSurvey);
		idle();
		assertTrue(shows(activity, "Scan or enter a code first"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		scan(activity, "2000-00101");
		shadowOf(activity).clickMenuItem(R.id.menuSurvey);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SurveyActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(2, started.requestCode);
		// The lead was saved before the survey started, so the parcel carries its database id.
		assertEquals(leadOf(101).getId(), ((Lead) started.intent.getParcelableExtra("lead")).getId());

		// SurveyActivity gets a parcelled copy, as on a device, so it cannot change the lead
		// object of the calling screen.
		SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, parceled(started.intent)).setup().get();
		((EditText) survey.findViewById(102)).setText("Pumps, valves");
		survey.findViewById(R.id.menuSave).performClick();
		// The survey's own result code and intent are handed back as the system would hand them.
		shadowOf(activity).receiveResult(started.intent, shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
		// Saving again after the survey must keep the answers that the survey stored.
		click(activity, R.id.save);
		assertEquals(1, SugarRecord.count(Lead.class));
		assertTrue(leadOf(101).getSurvey().contains("\"Pumps, valves\""));

		// Left by Back with autosave, the survey stores the answers after finish() has handed
		// back its result: cancelled, without the lead.
		shadowOf(activity).clickMenuItem(R.id.menuSurvey);
		started = shadowOf(activity).getNextStartedActivityForResult();
		ActivityController<SurveyActivity> back = Robolectric.buildActivity(SurveyActivity.class, parceled(started.intent)).setup();
		((EditText) back.get().findViewById(102)).setText("Pumps, valves, seals");
		back.get().onBackPressed();
		back.pause();
		// Only RESULT_CANCELED with no intent arrives, so the lead screen still holds the old
		// survey, and save must take the newer one from the database.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		click(activity, R.id.save);
		assertTrue(leadOf(101).getSurvey().contains("\"Pumps, valves, seals\""));
	}

	@Test
	public void leadListOpensLeadForEditing() {
		// A stored lead for exhibitor 1 and guest 102, built directly rather than scanned.
		Lead saved = new Lead();
		saved.setEid(1);
		saved.setGid(102);
		saved.setCode("");
		saved.setComment("Met at the stand");
		saved.setPriority(Lead.PRIORITY_HOT);
		saved.save();
		LeadScanActivity activity = leadScreen();
		shadowOf(activity).clickMenuItem(R.id.menuLeadList);
		Intent list = shadowOf(activity).getNextStartedActivity();
		assertEquals(LeadListActivity.class.getName(), list.getComponent().getClassName());

		LeadListActivity listScreen = Robolectric.buildActivity(LeadListActivity.class, list).setup().get();
		idle();
		ListView listView = listScreen.findViewById(android.R.id.list);
		// The item id passed is the lead's database id, which the list puts into the edit intent.
		listView.performItemClick(listView.getChildAt(0), 0, saved.getId());
		Intent edit = shadowOf(listScreen).getNextStartedActivity();
		assertEquals((long) saved.getId(), edit.getLongExtra("lead-id", 0));

		// The edit intent opens the lead screen with that lead's guest, comment and priority
		// filled in.
		LeadScanActivity editScreen = Robolectric.buildActivity(LeadScanActivity.class, edit).setup().get();
		assertEquals("Peter Wagner", text(editScreen, R.id.name));
		assertEquals("Met at the stand", text(editScreen, R.id.comment));
		assertEquals(R.id.priority_hot, ((RadioGroup) editScreen.findViewById(R.id.priority)).getCheckedRadioButtonId());
		click(editScreen, R.id.save);
		// Saving the edited lead updates its row instead of adding a second one.
		assertEquals(1, SugarRecord.count(Lead.class));
	}

	@Test
	public void syncMenusOpenSyncScreen() {
		// Both screens send their Sync item to LeadApp.menuSync, which starts SyncActivity from
		// the application, so the started intent is read from the application's shadow.
		shadowOf(leadScreen()).clickMenuItem(R.id.menuSync);
		assertEquals(SyncActivity.class.getName(), shadowOf(TestSupport.app()).getNextStartedActivity().getComponent().getClassName());
		shadowOf(Robolectric.buildActivity(LeadListActivity.class).setup().get()).clickMenuItem(R.id.menuSync);
		assertEquals(SyncActivity.class.getName(), shadowOf(TestSupport.app()).getNextStartedActivity().getComponent().getClassName());
	}
}
