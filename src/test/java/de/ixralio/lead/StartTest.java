/*
 * Checks under Robolectric what the app declares and does on first start. The launcher intent must
 * resolve to SyncActivity, the application must be a LeadApp with the expected manage-space
 * activity, and every screen must be in the manifest. It then starts SyncActivity and asserts that
 * its window shows "Device ID" and that Sugar counts no Lead or Question rows. A second test
 * checks that FakeLauncherActivity is already finishing once set up.
 */
package de.ixralio.lead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.orm.SugarRecord;

import de.ixralio.lead.activity.FakeLauncherActivity;
import de.ixralio.lead.activity.SyncActivity;
import de.ixralio.lead.application.LeadApp;
import de.ixralio.lead.model.Lead;
import de.ixralio.lead.model.Question;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensSyncScreenAndCreatesTables() throws Exception {
		PackageManager pm = TestSupport.app().getPackageManager();
		// Setting the package makes resolveActivity answer from this app's manifest alone.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TestSupport.app().getPackageName());
		ResolveInfo info = pm.resolveActivity(launcher, 0);
		assertEquals(SyncActivity.class.getName(), info.activityInfo.name);
		assertTrue(TestSupport.app() instanceof LeadApp);
		assertEquals("de.ixralio.lead.activity.ManageSpaceActivity", TestSupport.app().getApplicationInfo().manageSpaceActivityName);

		PackageInfo packageInfo = pm.getPackageInfo(TestSupport.app().getPackageName(), PackageManager.GET_ACTIVITIES);
		Set<String> declared = new HashSet<>();
		// Keeps only the simple class name after the last dot, so the list below can name screens
		// without packages; a name with no dot gives lastIndexOf -1 and so stays whole.
		for(ActivityInfo activity : packageInfo.activities) declared.add(activity.name.substring(activity.name.lastIndexOf('.') + 1));
		for(String name : new String[]{"SyncActivity", "LoginActivity", "LeadScanActivity", "LeadListActivity", "SurveyActivity", "CodeActivity",
				"MailActivity", "SettingsActivity", "ManageSpaceActivity", "FakeLauncherActivity", "CustomScannerActivity"}) {
			// The name is the assert message, so a failure says which screen is missing.
			assertTrue(name, declared.contains(name));
		}

		// Reuses the launcher intent with an explicit class, so the activity starts as from the
		// home screen; setup runs it through create, start and resume.
		SyncActivity activity = Robolectric.buildActivity(SyncActivity.class, launcher.setClass(TestSupport.app(), SyncActivity.class)).setup().get();
		assertTrue(TestSupport.texts(activity.getWindow().getDecorView()).contains("Device ID"));
		assertEquals(0, SugarRecord.count(Lead.class));
		assertEquals(0, SugarRecord.count(Question.class));
	}

	@Test
	public void fakeLauncherFinishesAtOnce() {
		FakeLauncherActivity activity = Robolectric.buildActivity(FakeLauncherActivity.class).setup().get();
		assertTrue(activity.isFinishing());
		// The field must be set even though the activity finishes at once.
		assertTrue(activity.settings != null);
	}
}
