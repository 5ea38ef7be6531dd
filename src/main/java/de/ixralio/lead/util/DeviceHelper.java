/*
 * Tells whether the device's manufacturer string starts with a fixed lower-case prefix.
 */
package de.ixralio.lead.util;

import android.os.Build;

import java.util.Locale;

public class DeviceHelper {

	/**
	 * Zebra's scanners report "Zebra Technologies" as their manufacturer.
	 */
	public static boolean isZebra() {
		// The null check comes first. The ROOT locale keeps the lower-casing independent of the
		// device language.
		return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.ROOT).startsWith("zebra");
	}
}
