/*
 * Drives SurveyActivity under Robolectric against the event data that TestSupport stores. setUp
 * loads the event and saves one lead that is already marked transferred, and open passes that lead
 * to the activity as the "lead" extra. The tests answer the rendered questions, save or delete
 * through the menu, and then check both the lead in the database and the one in the result intent.
 * The autosave setting decides whether pausing the screen writes the answers back.
 */
package de.ixralio.lead;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.widget.*;

import de.ixralio.lead.activity.SurveyActivity;
import de.ixralio.lead.model.Lead;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {
	private Lead lead;

	@Before
	public void setUp() throws Exception {
		// initDb must run before storeEvent and lead.save, because Sugar's saves need its context.
		TestSupport.initDb();
		TestSupport.storeEvent();
		TestSupport.settings().setExhibitorId(1);
		lead = new Lead();
		lead.setEid(1);
		lead.setGid(101);
		lead.setCode("");
		lead.setComment("");
		// Starts transferred so the tests can see that a save resets the flag.
		lead.setTransfered(true);
		lead.save();
	}

	private ActivityController<SurveyActivity> open(Lead lead) {
		// setup takes the activity through create, start and resume, so the survey views exist
		// when the controller returns.
		return Robolectric.buildActivity(SurveyActivity.class, new Intent(TestSupport.app(), SurveyActivity.class).putExtra("lead", lead)).setup();
	}

	@Test
	public void rendersSavesAndRestoresAnswers() {
		// With autosave off, the stored answers checked below can only come from the explicit
		// save.
		TestSupport.settings().setAutosaveSurvey(false);
		SurveyActivity activity = open(lead).get();
		LinearLayout survey = activity.findViewById(R.id.survey);
		String texts = TestSupport.texts(survey);
		assertTrue(texts, texts.startsWith("About your visit\n") && texts.contains("Which products") && texts.contains("Trade press"));
		// Views are found by numeric ids that match the ids in the survey JSON;
		// deleteSurveyClearsIt stores the text answer under id 102.
		EditText text = survey.findViewById(102);
		assertEquals(InputType.TYPE_CLASS_TEXT, text.getInputType());
		assertEquals(3, ((RadioGroup) survey.findViewById(103)).getChildCount());
		assertEquals(5, ((RatingBar) survey.findViewById(105)).getNumStars());

		text.setText("Pumps");
		((RadioButton) survey.findViewById(202)).setChecked(true);
		((CheckBox) survey.findViewById(204)).setChecked(true);
		((CheckBox) survey.findViewById(206)).setChecked(true);
		((RatingBar) survey.findViewById(105)).setRating(4);
		// The save is clicked as a view in the layout, not as an options menu item.
		activity.findViewById(R.id.menuSave).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Lead returned = shadowOf(activity).getResultIntent().getParcelableExtra("lead");
		Lead stored = Lead.findById(Lead.class, lead.getId());
		// The result extra is a parcelled lead, so the ids are compared, not the objects.
		assertEquals(lead.getId(), returned.getId());
		// The save clears the transferred flag that setUp set.
		assertFalse(stored.getTransfered());
		assertTrue(stored.getSurvey(), stored.getSurvey().contains("\"value\":\"Pumps\""));

		// Reopened, the answers come back; with autosave on, leaving saves the changes.
		TestSupport.settings().setAutosaveSurvey(true);
		// Opens with the stored lead so the activity receives the saved survey JSON.
		ActivityController<SurveyActivity> controller = open(stored);
		activity = controller.get();
		assertEquals("Pumps", ((EditText) activity.findViewById(102)).getText().toString());
		assertTrue(((RadioButton) activity.findViewById(202)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(204)).isChecked());
		// Option 205 was never checked, so the restore sets only the saved options.
		assertFalse(((CheckBox) activity.findViewById(205)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(206)).isChecked());
		assertEquals(4f, ((RatingBar) activity.findViewById(105)).getRating(), 0f);
		((EditText) activity.findViewById(102)).setText("Valves");
		// Only pause runs here, no save click, so the new value can reach the database only
		// through autosave.
		controller.pause();
		assertTrue(Lead.findById(Lead.class, lead.getId()).getSurvey().contains("\"value\":\"Valves\""));
	}

	@Test
	public void deleteSurveyClearsIt() {
		lead.setSurvey("[{\"id\":102,\"label\":\"x\",\"value\":\"Pumps\",\"type\":1}]");
		lead.save();
		ActivityController<SurveyActivity> controller = open(lead);
		SurveyActivity activity = controller.get();
		shadowOf(activity).clickMenuItem(R.id.menuDelete);
		// Delete asks for confirmation first; the positive button confirms it and idle runs the
		// work it posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// A deleted survey is null, both in the database and in the returned lead.
		assertNull(Lead.findById(Lead.class, lead.getId()).getSurvey());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertNull(((Lead) shadowOf(activity).getResultIntent().getParcelableExtra("lead")).getSurvey());
		assertTrue(activity.isFinishing());
		// Leaving autosaves the screen, which holds no answers any more.
		controller.pause();
		// This test leaves autosave as the settings hold it; the pause still writes and turns the
		// null survey into an empty array.
		assertEquals("[]", Lead.findById(Lead.class, lead.getId()).getSurvey());
	}
}
