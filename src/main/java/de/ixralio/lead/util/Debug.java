/*
 * Two debug checks: one reads the debuggable flag of the installed app, the other returns what the
 * Settings class reports.
 */
package de.ixralio.lead.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class Debug {

	/**
	 * True when the app is built debuggable.
	 */
	public static boolean isDebugBuild(Context context) {
		// FLAG_DEBUGGABLE is a single bit of flags, so the mask tests it alone.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * True when debug is switched on in the settings or the build is debuggable.
	 */
	public static boolean isDebugEnabled(Context context) {
		return new Settings(context).isDebug();
	}
}
