/*
 * Drives the lead list screen under Robolectric against a database holding three leads of
 * exhibitor 1 and one of exhibitor 2, then checks the rows, the subtitle counts, prefix search and
 * deletion by long press. setUp saves the leads in a fixed order so their timestamps order them.
 * listScreen builds the activity and drains the main looper so the list is filled before rows
 * reads its texts. row builds each expected entry from the stored lead itself, so the assertions
 * use the lead's own date string rather than a fixed one.
 */
package de.ixralio.lead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import de.ixralio.lead.activity.LeadListActivity;
import de.ixralio.lead.model.Lead;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LeadListActivityTest {
	/**
	 * Expected display name of the guest 101 lead, compared exactly as it stands, escape
	 * characters included.
	 */
	private static final String MARIA = "Maria Schulz (Schulz Logistik) \u2600 \ud83d\udccb";
	private Lead maria;
	private Lead unknown;
	private Lead lena;

	@Before
	public void setUp() throws Exception {
		TestSupport.initDb();
		TestSupport.storeEvent();
		TestSupport.settings().setExhibitorId(1);
		// Belongs to exhibitor 2, so the list of exhibitor 1 must never show it; the subtitle
		// therefore counts three leads, not four.
		lead(2, 102, "", "other exhibitor", null, false);
		// Timestamps are whole seconds: a second between leads orders them.
		maria = lead(1, 101, "", "  Wants a quote ", "[{\"qid\":102}]", false);
		// The sleep is 1100 ms rather than 1000 so the next save lands in a later whole second
		// even with some scheduling delay.
		Thread.sleep(1100);
		// Gid 0 with a code is a lead without a known guest; the expected row names it by that
		// code.
		unknown = lead(1, 0, "3000-00001", "No badge", null, false);
		Thread.sleep(1100);
		// The only transferred lead, the one counted in "1 transferred".
		lena = lead(1, 103, "", "", "[]", true);
	}

	/**
	 * Saves a lead with the given fields. Only gid 101 gets PRIORITY_WARM; every other lead gets
	 * priority 0.
	 */
	private static Lead lead(int eid, int gid, String code, String comment, String survey, boolean transfered) {
		Lead lead = new Lead();
		lead.setEid(eid);
		lead.setGid(gid);
		lead.setCode(code);
		lead.setComment(comment);
		lead.setSurvey(survey);
		lead.setPriority(gid == 101 ? Lead.PRIORITY_WARM : 0);
		lead.setTransfered(transfered);
		lead.save();
		return lead;
	}

	/**
	 * setup() takes the activity through create, start and resume. Idling the main looper then
	 * runs the work it posted, so the list has its rows before anyone reads them.
	 */
	private static LeadListActivity listScreen() {
		LeadListActivity activity = Robolectric.buildActivity(LeadListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * All texts of the list view joined in order, compared whole against concatenated row strings.
	 */
	private static String rows(LeadListActivity activity) {
		return TestSupport.texts(activity.findViewById(android.R.id.list));
	}

	/**
	 * The comment is trimmed, so maria's "  Wants a quote " is expected as "Wants a quote". An
	 * empty comment still yields an empty line between name and date.
	 */
	private static String row(String name, Lead lead) {
		return name + "\n" + lead.getComment().trim() + "\n" + lead.getDateString() + "\n";
	}

	@Test
	public void listsNewestFirst() {
		LeadListActivity activity = listScreen();
		// Newest first: lena, saved last, heads the list, and maria, saved first, ends it.
		assertEquals(row("Lena Hoffmann", lena) + row("New person (3000-00001)", unknown) + row(MARIA, maria), rows(activity));
		assertEquals("3 leads, 1 transferred", activity.getSupportActionBar().getSubtitle().toString());
	}

	@Test
	public void searchFiltersByPrefix() {
		LeadListActivity activity = listScreen();
		// The search item is reached through the toolbar that serves as the action bar, whose menu
		// holds menuSearch.
		MenuItem item = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(R.id.menuSearch);
		String all = rows(activity);
		item.expandActionView();
		SearchView search = (SearchView) item.getActionView();
		// Each case pairs a query with the rows it must leave: "Len" leaves lena, while "Sch" and
		// "Schulz L" leave only maria. "Sc" expects the full list exactly as it was before the
		// search opened.
		String[][] cases = {{"Len", row("Lena Hoffmann", lena)}, {"Sch", row(MARIA, maria)}, {"Schulz L", row(MARIA, maria)}, {"Sc", all}};
		for(String[] c : cases) {
			// With false the query is not submitted, so the filter must follow text changes alone.
			// Idling lets the filter's posted work finish before the rows are read.
			search.setQuery(c[0], false);
			shadowOf(Looper.getMainLooper()).idle();
			// The query serves as the assertion message, naming the case that failed.
			assertEquals(c[0], c[1], rows(activity));
		}
	}

	@Test
	public void longPressDeleteAfterConfirm() {
		// In newest-first order, child 1 of the list is the second row, the unknown lead; long
		// pressing it opens a dialog of actions.
		LeadListActivity activity = listScreen();
		((ListView) activity.findViewById(android.R.id.list)).getChildAt(1).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Item 0 of the long-press dialog starts the deletion, which asks again in a second
		// dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming deletes the stored lead. The list and subtitle must then refresh in the same
		// activity, without rebuilding it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Lead.getLeadById(unknown.getId()));
		assertEquals(row("Lena Hoffmann", lena) + row(MARIA, maria), rows(activity));
		assertEquals("2 leads, 1 transferred", activity.getSupportActionBar().getSubtitle().toString());
	}
}
