/*
 * Checks which leads Lead.getList returns for exhibitor 1 of the stored event under the disclaimer
 * and unknown-person settings, and how the search variant narrows them by a name prefix and a gid
 * list. Also checks that Lead, Exhibitor and Guest keep their data through a Parcel round trip.
 * Each test saves its own leads after setUp has stored the event. keys reduces a result to sorted
 * strings so the assertions do not depend on list order.
 */
package de.ixralio.lead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import de.ixralio.lead.model.Exhibitor;
import de.ixralio.lead.model.Guest;
import de.ixralio.lead.model.Lead;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeadRulesTest {
	private Exhibitor exhibitor;

	@Before
	public void setUp() throws Exception {
		TestSupport.initDb();
		TestSupport.storeEvent();
		exhibitor = Exhibitor.getExhibitorByEid(1);
	}

	/**
	 * Leads get an empty comment; priority and transfer state keep their defaults.
	 */
	private static Lead lead(int eid, int gid, String code) {
		Lead lead = new Lead();
		lead.setEid(eid);
		lead.setGid(gid);
		lead.setCode(code);
		lead.setComment("");
		lead.save();
		return lead;
	}

	/** The leads as sorted "gid/code" keys. */
	private static String keys(List<Lead> leads) {
		List<String> keys = new ArrayList<>();
		for(Lead lead : leads) keys.add(lead.getGid() + "/" + lead.getCode());
		Collections.sort(keys);
		return keys.toString();
	}

	/**
	 * Writes the object, rewinds the parcel to position 0 and reads the object back through its
	 * creator. Without the rewind, createFromParcel would start reading after the written data.
	 */
	private static <T extends Parcelable> T roundTrip(T object, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		object.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return creator.createFromParcel(parcel);
	}

	@Test
	public void listHidesRefusedDisclaimersAndUnknownPersons() {
		lead(1, 101, "");
		lead(1, 104, "");
		lead(1, 0, "2000-00102");
		lead(1, 0, "3000-00001");
		lead(2, 103, "");
		// With default settings all four leads of exhibitor 1 appear, and the eid 2 lead never
		// does.
		assertEquals("[0/2000-00102, 0/3000-00001, 101/, 104/]", keys(Lead.getList(TestSupport.app(), exhibitor)));
		TestSupport.settings().setDisableDisclaimerCheck(false);
		// Turning the disclaimer check on drops the lead of guest 104 and keeps the others.
		assertEquals("[0/2000-00102, 0/3000-00001, 101/]", keys(Lead.getList(TestSupport.app(), exhibitor)));
		TestSupport.settings().setScanUnknownPersons(false);
		// Turning unknown persons off drops only the 3000-00001 lead; the 2000-00102 lead with gid
		// 0 stays.
		assertEquals("[0/2000-00102, 101/]", keys(Lead.getList(TestSupport.app(), exhibitor)));
	}

	@Test
	public void searchKeepsMatchingGuestsOfTheGidList() {
		lead(1, 101, "");
		lead(1, 102, "");
		lead(1, 104, "");
		lead(2, 103, "");
		// A lead must match the query as a prefix and have its gid in the comma-separated list.
		// "Schulz" keeps 101 while 101 is listed, and nothing once it is left out.
		assertEquals("[101/]", keys(Lead.getList(TestSupport.app(), exhibitor, "Schulz", "101,102,104")));
		assertEquals("[]", keys(Lead.getList(TestSupport.app(), exhibitor, "Schulz", "102,104")));
		// "chulz" matches inside the name but is not a prefix, so nothing is returned.
		assertEquals("[]", keys(Lead.getList(TestSupport.app(), exhibitor, "chulz", "101,102,104")));
		// Guest 103's only lead belongs to exhibitor 2, so "Lena" finds nothing for exhibitor 1.
		assertEquals("[]", keys(Lead.getList(TestSupport.app(), exhibitor, "Lena", "101,102,103,104")));
		assertEquals("[104/]", keys(Lead.getList(TestSupport.app(), exhibitor, "Richter E", "101,102,104")));
		TestSupport.settings().setDisableDisclaimerCheck(false);
		// The disclaimer check removes guest 104 from search results too, not only from the plain
		// list.
		assertEquals("[]", keys(Lead.getList(TestSupport.app(), exhibitor, "Richter E", "101,102,104")));
	}

	@Test
	public void parcelsKeepWhatTheScreensRead() {
		// Fields are set after save, including name and offset, so the JSON comparison covers
		// everything the screens read from a parceled lead.
		Lead lead = lead(1, 101, "2000-00101");
		lead.setPriority(Lead.PRIORITY_HOT);
		lead.setComment("Call back");
		lead.setSurvey("[{\"qid\":102}]");
		lead.setName("Maria");
		lead.setOffset(90);
		lead.setTransfered(true);
		Lead leadCopy = roundTrip(lead, Lead.CREATOR);
		assertEquals(lead.getJsonObject(), leadCopy.getJsonObject());
		assertTrue(leadCopy.getTransfered());

		Exhibitor exhibitorCopy = roundTrip(exhibitor, Exhibitor.CREATOR);
		assertEquals(exhibitor.getId(), exhibitorCopy.getId());
		assertEquals(exhibitor.getJsonObject(), exhibitorCopy.getJsonObject());
		// The JSON form alone is enough to rebuild an exhibitor with eid 1.
		assertEquals(1, new Exhibitor(exhibitor.getJsonObject()).getEid());

		TestSupport.settings().setDisableDisclaimerCheck(false);
		// With the disclaimer check on, guest 101's accepted disclaimer must survive parceling.
		assertTrue(roundTrip(Guest.getGuestByGid(101), Guest.CREATOR).getDisclaimerAccepted(TestSupport.app()));
	}
}
