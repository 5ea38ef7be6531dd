/*
 * Presses ManageSpaceActivity's three clear buttons in turn. Clearing settings must drop the
 * exhibitor id, clearing databases must empty the lead, exhibitor and guest tables, and clearing
 * data must empty the app's data directory except lib.
 */
package de.ixralio.lead;

import static org.junit.Assert.*;

import com.orm.SugarRecord;

import de.ixralio.lead.activity.ManageSpaceActivity;
import de.ixralio.lead.model.Exhibitor;
import de.ixralio.lead.model.Guest;
import de.ixralio.lead.model.Lead;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManageSpaceActivityTest {

	@Before
	public void setUp() {
		TestSupport.initDb();
	}

	@Test
	public void clearsSettingsDatabasesAndData() throws Exception {
		TestSupport.storeEvent();
		new Lead().save();
		TestSupport.settings().setExhibitorId(1);
		ManageSpaceActivity activity = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();

		activity.findViewById(R.id.clear_settings_button).performClick();
		assertEquals(0, TestSupport.settings().getExhibitorId());

		activity.findViewById(R.id.clear_databases_button).performClick();
		assertEquals(0, SugarRecord.count(Lead.class) + SugarRecord.count(Exhibitor.class) + SugarRecord.count(Guest.class));

		// The data directory is the cache directory's parent. A file under lib and a nested file
		// under files show what the clear spares and what it removes.
		File data = activity.getCacheDir().getParentFile();
		File lib = new File(data, "lib/libx.so");
		lib.getParentFile().mkdirs();
		Files.write(lib.toPath(), new byte[]{1});
		new File(data, "files/a/b").mkdirs();
		Files.write(new File(data, "files/a/b/c.txt").toPath(), new byte[]{1});
		activity.findViewById(R.id.clear_data_button).performClick();
		// Only lib remains, with its file intact; files goes with its nested content, and so does
		// the cache directory.
		assertEquals("[lib]", Arrays.toString(data.list()));
		assertTrue(lib.exists());
	}
}
