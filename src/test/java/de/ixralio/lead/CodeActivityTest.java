/*
 * Robolectric tests of the code keypad screen. Digits, dash and delete build the code field, and
 * the OK and Cancel items of the bottom navigation end the screen with a result. Each test starts
 * a fresh activity over a newly prepared database. The helpers click views and then idle the main
 * looper, so posted updates land before the asserts.
 */
package de.ixralio.lead;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.ixralio.lead.activity.CodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodeActivityTest {
	private CodeActivity activity;

	@Before
	public void setUp() {
		TestSupport.initDb();
		activity = Robolectric.buildActivity(CodeActivity.class).setup().get();
	}

	/**
	 * Clicks run in the order given and the looper idles only once, after the last click.
	 */
	private void click(int... ids) {
		for(int id : ids) activity.findViewById(id).performClick();
		shadowOf(getMainLooper()).idle();
	}

	private void navigate(int item) {
		((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).findViewById(item).performClick();
		shadowOf(getMainLooper()).idle();
	}

	private String code() {
		return ((EditText) activity.findViewById(R.id.code)).getText().toString();
	}

	@Test
	public void keypadBuildsCodeAndOkReturnsIt() {
		View dash = activity.findViewById(R.id.buttonDash);
		MenuItem ok = ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu().findItem(R.id.menuOk);
		// At the start no digit has been typed, so neither dash nor OK can be used.
		assertFalse(dash.isEnabled());
		assertFalse(ok.isEnabled());
		click(R.id.button01, R.id.buttonDel);
		assertEquals("", code());
		assertFalse(dash.isEnabled());

		// The dash becomes available after four digits and is disabled again once it is typed.
		click(R.id.button01, R.id.button00, R.id.button00, R.id.button00);
		assertTrue(dash.isEnabled());
		click(R.id.buttonDash);
		assertFalse(dash.isEnabled());
		click(R.id.button00, R.id.button00, R.id.button01, R.id.button02, R.id.button03);
		// Four digits, a dash and five digits make a full ten-character code: OK turns on and
		// further digit keys such as 5 turn off.
		assertEquals("1000-00123", code());
		assertTrue(ok.isEnabled());
		assertFalse(activity.findViewById(R.id.button05).isEnabled());

		// Deleting the last digit reopens the digit keys and turns OK off again.
		click(R.id.buttonDel);
		assertEquals("1000-0012", code());
		assertFalse(ok.isEnabled());
		assertTrue(activity.findViewById(R.id.button05).isEnabled());
		// Choosing OK with an incomplete code leaves the screen open.
		navigate(R.id.menuOk);
		assertFalse(activity.isFinishing());

		click(R.id.button09);
		navigate(R.id.menuOk);
		// The finished code comes back under CodeActivity.CODE with RESULT_OK.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("1000-00129", shadowOf(activity).getResultIntent().getStringExtra(CodeActivity.CODE));
	}

	@Test
	public void cancelReturnsCanceled() {
		click(R.id.button01);
		// Cancel ends with RESULT_CANCELED even though a digit was typed.
		navigate(R.id.menuCancel);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
