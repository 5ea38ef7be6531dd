/*
 * Runs SyncActivity, LeadListActivity and SurveyActivity against TestSupport.LeadServer or a bare
 * local HttpServer. Each test checks what a sync stores, which dialog it shows and which screen it
 * opens next. sync fills the URL field and presses the sync button; the result arrives
 * asynchronously. Tests therefore use TestSupport.waitFor on a dialog, a finishing activity or a
 * setting before asserting. After clicking a dialog button they idle the main looper so the
 * click's posted work runs. Each test starts from TestSupport.initDb and sets the exhibitor and
 * event ids it needs.
 */
package de.ixralio.lead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.orm.SugarRecord;
import com.sun.net.httpserver.HttpServer;

import de.ixralio.lead.activity.LeadListActivity;
import de.ixralio.lead.activity.LeadScanActivity;
import de.ixralio.lead.activity.LoginActivity;
import de.ixralio.lead.activity.SurveyActivity;
import de.ixralio.lead.activity.SyncActivity;
import de.ixralio.lead.model.Exhibitor;
import de.ixralio.lead.model.Guest;
import de.ixralio.lead.model.Lead;
import de.ixralio.lead.model.Option;
import de.ixralio.lead.model.Question;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LeadServerSyncTest {

	@Before
	public void setUp() {
		TestSupport.initDb();
	}

	/**
	 * Saves a lead of the given exhibitor with an empty comment and the chosen transfer state.
	 */
	private static Lead lead(int eid, int gid, String code, boolean transfered) {
		Lead lead = new Lead();
		lead.setEid(eid);
		lead.setGid(gid);
		lead.setCode(code);
		lead.setComment("");
		lead.setTransfered(transfered);
		lead.save();
		return lead;
	}

	/**
	 * Returns right after the click, before any reply; callers wait for the reply's effects
	 * themselves.
	 */
	private static SyncActivity sync(String url) {
		SyncActivity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.url)).setText(url);
		activity.findViewById(R.id.sync).performClick();
		return activity;
	}

	/**
	 * Polls until the latest alert dialog's message contains the string of resId, then returns
	 * that dialog so the caller can dismiss it.
	 */
	private static AlertDialog dialogSaying(int resId) throws InterruptedException {
		String text = TestSupport.app().getString(resId);
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(text));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void syncStoresTheEventAndOpensLeadCapture() throws Exception {
		TestSupport.settings().setExhibitorId(1);
		// A code-only lead: after the sync it must carry gid 103, an empty code and the
		// transferred flag.
		Lead codeOnly = lead(1, 0, "2000-00103", false);
		try(TestSupport.LeadServer server = new TestSupport.LeadServer()) {
			// The URL is given without its trailing slash; the stored URL is expected with the
			// slash added.
			SyncActivity activity = sync(server.url.substring(0, server.url.length() - 1));
			TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();

			assertEquals(server.url, TestSupport.settings().getUrl());
			assertEquals("Demo Fair 2026", TestSupport.settings().getEventTitle());
			assertEquals("Demo Fair 2026", activity.getSupportActionBar().getSubtitle().toString());
			// The counts the server's event reply yields: 2 exhibitors, 4 guests, 6 questions and
			// 6 options.
			assertEquals(2, SugarRecord.count(Exhibitor.class));
			assertEquals(4, SugarRecord.count(Guest.class));
			assertEquals(6, SugarRecord.count(Question.class));
			assertEquals(6, SugarRecord.count(Option.class));
			Lead stored = Lead.findById(Lead.class, codeOnly.getId());
			assertEquals(103, stored.getGid());
			assertEquals("", stored.getCode());
			assertTrue(stored.getTransfered());

			// Confirming the summary starts lead capture and finishes the sync screen.
			summary.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(LeadScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void untransferredLeadsOfferRetryAndNoExhibitorOpensLogin() throws Exception {
		// The event does not know exhibitor 99, so the server keeps its lead out.
		TestSupport.settings().setExhibitorId(99);
		// This lead stays untransferred after the sync, so confirming the summary must lead on to
		// a retry dialog.
		lead(99, 0, "2000-00101", false);
		try(TestSupport.LeadServer server = new TestSupport.LeadServer()) {
			sync(server.url);
			TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
			// The retry dialog is recognised by the text of its positive button.
			assertEquals(TestSupport.app().getString(R.string.retry), retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

			// Exhibitor id 0 with no leads: the sync finishes by itself and opens login, with no
			// dialog click needed.
			TestSupport.settings().setExhibitorId(0);
			SugarRecord.deleteAll(Lead.class);
			SyncActivity activity = sync(server.url);
			TestSupport.waitFor(activity::isFinishing);
			assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void autoLogoutOpensLoginForTheLoggedInExhibitor() throws Exception {
		// Stored before the sync, the exhibitors' row ids differ from their eids after it.
		TestSupport.storeEvent();
		TestSupport.settings().setExhibitorId(2);
		TestSupport.settings().setAutoLogout(true);
		// Stores a time 16 minutes in the past under key time in the leadscan preferences. With
		// auto logout on, that must send the logged-in exhibitor to login after the sync.
		TestSupport.app().getSharedPreferences("leadscan", 0).edit().putLong("time", System.currentTimeMillis() - 16 * 60 * 1000).apply();
		lead(2, 101, "", false);
		try(TestSupport.LeadServer server = new TestSupport.LeadServer()) {
			SyncActivity activity = sync(server.url);
			TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();

			Intent login = shadowOf(activity).getNextStartedActivity();
			assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
			// The login screen is built from the started intent. Its greeting must name exhibitor
			// 2 by eid, which after the resync no longer equals its row id.
			LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
			assertEquals("Please log in again, Jonas Keller.", ((TextView) screen.findViewById(R.id.login_info)).getText().toString());
		}
	}

	@Test
	public void wrongEventDeletesTheDataAndSyncsAgain() throws Exception {
		// The stored event id 3 differs from the server's event 7. The sync must stop at the
		// wrong-event dialog and leave id 3 stored.
		TestSupport.settings().setEventId(3);
		TestSupport.settings().setExhibitorId(1);
		lead(1, 101, "", true);
		try(TestSupport.LeadServer server = new TestSupport.LeadServer()) {
			sync(server.url);
			TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog wrongEvent = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(TestSupport.app().getString(R.string.wrong_event_delete_button), wrongEvent.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			assertEquals(3, TestSupport.settings().getEventId());

			// Deleting empties the leads and the login, then syncs again, which stores event 7
			// with its 4 guests.
			wrongEvent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, SugarRecord.count(Lead.class));
			assertEquals(0, TestSupport.settings().getExhibitorId());
			TestSupport.waitFor(() -> TestSupport.settings().getEventId() == 7);
			assertEquals(4, SugarRecord.count(Guest.class));
		}
	}

	@Test
	public void syncErrorsAreShown() throws Exception {
		// Rejected before any request: the field shows an error and the default URL stays stored.
		SyncActivity activity = sync("not a url");
		assertNotNull(((TextView) activity.findViewById(R.id.url)).getError());
		assertEquals("https://api.leadscan.example/", TestSupport.settings().getUrl());

		// Binding port 0 picks a free port. Closing the socket leaves that port with nothing
		// listening, so the sync's connection fails.
		int closedPort;
		try(ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		sync("http://127.0.0.1:" + closedPort + "/");
		dialogSaying(R.string.connection_error).dismiss();

		// A one-element array lets the handler lambda read the current reply on each request while
		// the test swaps it between syncs.
		String[] reply = {"<html>garbage</html>"};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path under /lead/ gets the current reply with status 200.
		server.createContext("/lead/", exchange -> {
			byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
			// The length sent is that of the UTF-8 bytes, which is what the body writes.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			sync(url);
			// A non-JSON body with status 200 is shown as a connection error too.
			dialogSaying(R.string.connection_error).dismiss();

			// A refused reply's message appears on the sync screen itself, and no event id is
			// stored.
			reply[0] = "{\"success\": false, \"message\": \"Event closed\"}";
			SyncActivity refused = sync(url);
			TestSupport.waitFor(() -> TestSupport.texts(refused.getWindow().getDecorView()).contains("Event closed"));
			assertEquals(0, TestSupport.settings().getEventId());

			// A reply that the import cannot store is an error, not a synced event.
			reply[0] = "{\"success\": true, \"eventId\": 7, \"eventName\": \"Fair\", \"guests\": null}";
			// Clears the latest dialog so dialogSaying cannot match the connection-error dialog
			// already dismissed above.
			ShadowAlertDialog.reset();
			sync(url);
			dialogSaying(R.string.connection_error).dismiss();
			assertEquals(0, TestSupport.settings().getEventId());
			// The lead list's reupload against the same reply must also show the connection error
			// on its own screen.
			TestSupport.settings().setUrl(url);
			LeadListActivity list = Robolectric.buildActivity(LeadListActivity.class).setup().get();
			list.onOptionsItemSelected(new RoboMenuItem(R.id.menuReupload));
			TestSupport.waitFor(() -> TestSupport.texts(list.getWindow().getDecorView()).contains(TestSupport.app().getString(R.string.connection_error)));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void reuploadFromTheLeadListSendsEveryLeadAgain() throws Exception {
		TestSupport.storeEvent();
		TestSupport.settings().setExhibitorId(1);
		// With debug on, the reupload item is expected to be visible in the options menu.
		TestSupport.settings().setDebug(true);
		Lead known = lead(1, 101, "", true);
		Lead codeOnly = lead(1, 0, "2000-00102", true);
		try(TestSupport.LeadServer server = new TestSupport.LeadServer()) {
			TestSupport.settings().setUrl(server.url);
			LeadListActivity activity = Robolectric.buildActivity(LeadListActivity.class).setup().get();
			assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menuReupload).isVisible());

			// Reupload first clears every lead's transferred flag, which holds right after the
			// call, then sends the leads again. The flags are set back once the server accepts
			// them.
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuReupload));
			assertFalse(Lead.findById(Lead.class, known.getId()).getTransfered());
			TestSupport.waitFor(() -> Lead.findById(Lead.class, codeOnly.getId()).getTransfered());
			assertTrue(Lead.findById(Lead.class, known.getId()).getTransfered());
			// Code 2000-00102 resolves to guest 102 during the reupload.
			assertEquals(102, Lead.findById(Lead.class, codeOnly.getId()).getGid());
			assertEquals(4, SugarRecord.count(Guest.class));
			assertTrue(activity.getSupportActionBar().getSubtitle().toString().contains("2"));
		}
	}

	@Test
	public void updateSurveyReplacesTheQuestions() throws Exception {
		TestSupport.storeEvent();
		// Removes all options and question 1. The 6 questions and 6 options found afterwards must
		// therefore come from the server's survey.
		SugarRecord.deleteAll(Option.class);
		Question.findById(Question.class, 1L).delete();
		TestSupport.settings().setExhibitorId(1);
		// 7 is the event id the server's sync stores in wrongEventDeletesTheDataAndSyncsAgain.
		TestSupport.settings().setEventId(7);
		Lead lead = lead(1, 101, "", false);
		try(TestSupport.LeadServer server = new TestSupport.LeadServer()) {
			TestSupport.settings().setUrl(server.url);
			// The lead is passed as a Parcelable extra named lead.
			SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class,
					new Intent(TestSupport.app(), SurveyActivity.class).putExtra("lead", lead)).setup().get();
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuUpdateSurvey));
			TestSupport.waitFor(activity::isFinishing);

			assertEquals(6, Question.getList().size());
			assertEquals(1, Question.getList(Exhibitor.getExhibitorByEid(2)).size());
			assertEquals(6, Option.getList().size());
			// The survey screen reopens itself for the same lead. FLAG_ACTIVITY_FORWARD_RESULT
			// passes any result on to whoever started the first survey screen.
			Intent reopened = shadowOf(activity).getNextStartedActivity();
			assertEquals(SurveyActivity.class.getName(), reopened.getComponent().getClassName());
			assertTrue((reopened.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
			assertEquals(lead.getId(), ((Lead) reopened.getParcelableExtra("lead")).getId());
			// After the replacement, no question is stored under row id 1.
			assertNull(Question.findById(Question.class, 1L));
		}
	}
}
