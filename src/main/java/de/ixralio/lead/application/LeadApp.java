/*
 * Application class. It holds a static dialog reference shared across activities, reads a device
 * id from the secure settings, and starts SyncActivity from the application context.
 */
package de.ixralio.lead.application;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import de.ixralio.lead.activity.SyncActivity;

/**
 * The application. It names the device and keeps the PIN dialog that BaseActivity.passwordDialog
 * shows, so that the dialog's listener can close it.
 */
public class LeadApp extends Application {
	public static AlertDialog alertDialog;

	@SuppressLint("HardwareIds")
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Opens the sync screen; the Sync items of the lead screens call this.
	 */
	public void menuSync() {
		// Starting an activity from the application context rather than from an activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		startActivity(new Intent(this, SyncActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
