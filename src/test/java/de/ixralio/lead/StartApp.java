/*
 * Launches whichever activity the manifest declares as launcher and prints every non-empty text on
 * its first screen, visiting the view tree depth first. It asserts nothing; its output is the
 * start screen's text.
 */
package de.ixralio.lead;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a start, as the README shows it: resolves the launcher activity from the
 * manifest's launcher intent, starts it under Robolectric and prints the texts on its screen.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The device's part: its id, which Robolectric's device lacks.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1e7b2d4a60");
		// Limited to this package so only the app's own launcher activity can resolve.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
		launcher.setClassName(context, info.activityInfo.name);
		// The launcher intent is passed in so the activity receives the same intent a launcher
		// start would give it.
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
		System.out.println("Started " + info.activityInfo.name);
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Prints a view's text before visiting its children, so parents come before children and
	 * siblings keep layout order; empty texts are skipped.
	 */
	private static void print(View view) {
		if(view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
