/*
 * Validates input: a URL check against Android's web-URL pattern, and an int-parse check.
 */
package de.ixralio.lead.util;

import android.util.Log;
import android.util.Patterns;

public class Validator {

	public static boolean isValidUrl(CharSequence value) {
		// A null value returns false; otherwise the whole sequence must match Patterns.WEB_URL.
		return value != null && Patterns.WEB_URL.matcher(value).matches();
	}

	/**
	 * Returns false for null, text that is not a number, or a value outside the int range, such as
	 * "2147483648".
	 */
	private static boolean isInteger(String s) {
		int result;
		try {
			result = Integer.parseInt(s);
			Log.i(Config.LOG_TAG, "Integer: " + result);
			return true;
		} catch(NumberFormatException | NullPointerException e) {
			return false;
		}

	}
}
