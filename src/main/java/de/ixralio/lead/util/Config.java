/*
 * Holds one constant tag string for log output.
 */
package de.ixralio.lead.util;

public class Config {
	public static final String LOG_TAG = "Lead";
}
