/*
 * Abstract activity base that gives every screen shared helpers: it sets up the Sugar ORM context
 * and a Settings object on creation, reloads Settings on each resume to apply the keep-screen-on
 * preference, and offers snackbars, dialogs, a camera permission check, an about dialog, sync
 * payload building and HTTP client setup. Snackbars attach to the first child of the content view,
 * or to the window's decor view if there is none. getSyncData reads the settings field, so it
 * relies on onCreate having run first. The static dialog helpers take any Context, and
 * passwordDialog keeps its dialog in LeadApp.alertDialog so the PIN listener can close it.
 */
package de.ixralio.lead.activity.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.orm.SugarContext;

import de.ixralio.lead.R;
import de.ixralio.lead.application.LeadApp;
import de.ixralio.lead.model.Lead;
import de.ixralio.lead.util.Config;
import de.ixralio.lead.util.QrCode;
import de.ixralio.lead.util.Settings;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public abstract class BaseActivity extends AppCompatActivity {
	/**
	 * Built from the application context and replaced on every onResume, so preference changes
	 * made on other screens take effect when this one comes back.
	 */
	public Settings settings;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sugar must be initialised before any record query, such as the Lead lookup in
		// getSyncData.
		SugarContext.init(this);
		settings = new Settings(getApplicationContext());
	}

	@SuppressLint("WrongConstant")
	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilt here rather than reusing the onCreate instance, so the keep-on flag is read
		// fresh on each resume.
		settings = new Settings(getApplicationContext());

		// The flag is both added and cleared because window flags stay set on the window; without
		// the else branch, turning the setting off would leave the screen on until the activity is
		// recreated.
		if(settings.getKeepOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Prefers the layout given to setContentView so the snackbar sits inside the app's own view
	 * tree; before any layout is set the content group has no child, and the decor view's root is
	 * used instead.
	 */
	private View getRootView() {
		ViewGroup contentViewGroup = findViewById(android.R.id.content);
		View rootView = null;

		if(contentViewGroup != null) {
			rootView = contentViewGroup.getChildAt(0);
		}

		if(rootView == null) {
			rootView = getWindow().getDecorView().getRootView();
		}

		return rootView;
	}

	public void showSnackbar(int resId, int resColorId) {
		showSnackbar(getString(resId), resColorId);
	}

	public void showSnackbar(int resId) {
		showSnackbar(getString(resId), R.color.colorPrimary);
	}

	protected void showSnackbar(String text) {
		showSnackbar(text, R.color.colorPrimary);
	}

	/**
	 * Null or empty text shows nothing. The colorPrimary resource id acts as the marker for the
	 * default style, and only other ids change the background.
	 */
	protected void showSnackbar(String text, int resColorId) {
		if(text == null || text.isEmpty()) return;

		Snackbar snackbar = Snackbar.make(getRootView(), text, Snackbar.LENGTH_LONG);

		if(resColorId != R.color.colorPrimary) {
			snackbar.getView().setBackgroundColor(resColorId);
		}

		snackbar.show();
	}

	/**
	 * The action text and listener go straight to the snackbar's action button; the same
	 * empty-text guard applies.
	 */
	protected void showSnackbar(String text, String actionButtonText, View.OnClickListener onClickListener) {
		if(text == null || text.isEmpty()) return;
		Snackbar.make(getRootView(), text, Snackbar.LENGTH_LONG).setAction(actionButtonText, onClickListener).show();
	}

	protected boolean checkPermissionCamera() {
		return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Builds the about dialog from the version name and code, the device id from LeadApp, and a QR
	 * image of that id. Any exception, such as a failed package lookup, is swallowed, so the
	 * dialog just does not appear.
	 */
	protected void about() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
			final View dialog = inflater.inflate(R.layout.dialog_about, null);
			@SuppressLint("WrongConstant") PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			int versionCode;
			// getLongVersionCode exists only from API 28; the cast keeps the lower 32 bits, and
			// older devices read the int field.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				versionCode = (int) packageInfo.getLongVersionCode();
			} else {
				versionCode = packageInfo.versionCode;
			}

			StringBuilder aboutMessage = new StringBuilder();
			aboutMessage.append(getString(R.string.version));
			aboutMessage.append(" ");
			aboutMessage.append(packageInfo.versionName);
			aboutMessage.append(" (");
			aboutMessage.append(versionCode);
			aboutMessage.append(")");
			aboutMessage.append("\n\n");
			aboutMessage.append(String.format(Locale.getDefault(), getString(R.string.device_id), LeadApp.getDeviceId(getApplicationContext())));

			// Tapping the QR code five times opens the app overview page
			final int taps[] = {0};
			ImageView iv_qr = dialog.findViewById(R.id.qr_code);
			iv_qr.setOnClickListener(v -> {
				taps[0]++;

				if(taps[0] == 5) {
					taps[0] = 0;
					Intent appOverview = new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.developer.example/"));
					startActivity(appOverview);
				}
			});

			// If no bitmap is produced, the image view keeps the visibility set in its layout.
			Bitmap qrCode = QrCode.getQRCode(LeadApp.getDeviceId(getApplicationContext()));
			if(qrCode != null) {
				iv_qr.setImageBitmap(qrCode);
				iv_qr.setVisibility(View.VISIBLE);
			}

			builder.setTitle(getString(R.string.app_name)).setMessage(aboutMessage.toString())
					.setView(dialog)
					.setPositiveButton(android.R.string.yes, (di, id) -> {
						di.dismiss();
					})
					.setIcon(R.mipmap.ic_info)
					.show();

		} catch(Exception ignored) { }
	}

	protected void showAppInfo() {
		try {
			// Opens the system details page for this package; if no activity handles that intent,
			// the general application list opens instead.
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:de.ixralio.lead"));
			startActivity(intent);
		} catch(ActivityNotFoundException e) {
			startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
		}
	}

	/**
	 * Gathers every Lead whose transfered column is 0. For example, two pending leads give
	 * {"event": <event id>, "data": [lead1, lead2]}. The payload is logged only in debug mode.
	 */
	protected JsonObject getSyncData() {
		JsonArray jsonArray = new JsonArray();
		List<Lead> leads = Lead.find(Lead.class, "transfered = 0");

		for(Lead l : leads) {
			jsonArray.add(l.getJsonObject());
		}

		JsonObject json = new JsonObject();
		json.addProperty("event", settings.getEventId());
		json.add("data", jsonArray);

		if(settings.isDebug()) {
			Log.i(Config.LOG_TAG, "SyncData: " + json);
		}

		return json;
	}

	/**
	 * Follows redirects, retries on connection failure, uses no response cache, and has 30-second
	 * connect, write and read timeouts.
	 */
	public OkHttpClient getNewHttpClient() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.followRedirects(true)
				.followSslRedirects(true)
				.retryOnConnectionFailure(true)
				.cache(null)
				.connectTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS);

		return enableTls12OnPreLollipop(builder).build();
	}

	public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
		return client;
	}

	public static int getPendingIntentFlagUpdateCurrent() {
		return getPendingIntentImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * FLAG_IMMUTABLE is OR-ed in only above API 30. For example, FLAG_UPDATE_CURRENT on API 31
	 * becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE, while on API 30 it comes back unchanged.
	 */
	public static int getPendingIntentImmutableFlag(int flags) {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
	}

	/**
	 * Same version test as the immutable variant, but adds FLAG_MUTABLE.
	 */
	public static int getPendingIntentMutableFlag(int flags) {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? flags | PendingIntent.FLAG_MUTABLE : flags;
	}

	@SuppressLint("SetTextI18n")
	public static void passwordDialog(Context context, String message, Runnable positiveAction) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View dialog = inflater.inflate(R.layout.dialog_password, null);
		PinLockView mPinLockView = dialog.findViewById(R.id.pin_lock_view);
		IndicatorDots mIndicatorDots = dialog.findViewById(R.id.indicator_dots);
		mIndicatorDots.setIndicatorType(IndicatorDots.IndicatorType.FIXED);
		mPinLockView.attachIndicatorDots(mIndicatorDots);
		mPinLockView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
		mPinLockView.setPinLength(6);

		mPinLockView.setPinLockListener(new PinLockListener() {
			@Override
			public void onComplete(String pin) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
				} else {
					vibrator.vibrate(150);
				}

				if("102004".equals(pin)) {
					if(positiveAction != null) {
						positiveAction.run();
						if(LeadApp.alertDialog != null) {
							LeadApp.alertDialog.dismiss();
						}
					}
				} else if(LeadApp.alertDialog != null) {
					LeadApp.alertDialog.dismiss();
				}
			}

			@Override
			public void onEmpty() {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
				} else {
					vibrator.vibrate(150);
				}
			}

			@Override
			public void onPinChange(int pinLength, String intermediatePin) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
				} else {
					vibrator.vibrate(150);
				}
			}
		});

		// The negative button only dismisses; there is no positive button, so completing the PIN
		// pad is the only way to confirm.
		DialogInterface.OnClickListener onClickListener = (di, id) -> {
			di.dismiss();
		};

		builder.setMessage(message)
				.setTitle(R.string.app_name)
				.setView(dialog)
				.setNegativeButton(context.getText(android.R.string.no), onClickListener);

		LeadApp.alertDialog = builder.show();
	}

	/**
	 * Without positiveAction the dialog shows only the message and has no buttons; with one, the
	 * yes button runs it and then dismisses.
	 */
	public static void showDialog(Context context, String message, Runnable positiveAction) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> {
			if(i == DialogInterface.BUTTON_POSITIVE && positiveAction != null) {
				positiveAction.run();
				dialogInterface.dismiss();
			}
		};

		builder.setMessage(message).setTitle(R.string.app_name);

		if(positiveAction != null) {
			builder.setPositiveButton(context.getText(android.R.string.yes), onClickListener);
		}

		builder.show();
	}

	/**
	 * Warning about untransferred leads: retry runs positiveAction, while cancel shares the
	 * listener but fails the positive-button test, so it only closes the dialog.
	 */
	public static void showDialogUnsyncedLeads(Context context, Runnable positiveAction) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View warningDialogLayout = inflater.inflate(R.layout.dialog_warning, null);
		TextView showMessage = warningDialogLayout.findViewById(R.id.message);
		showMessage.setText(context.getString(R.string.not_all_leads_transferred));

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> {
			if(i == DialogInterface.BUTTON_POSITIVE && positiveAction != null) {
				positiveAction.run();
			}
		};

		builder.setView(warningDialogLayout)
				.setPositiveButton(R.string.retry, onClickListener)
				.setNeutralButton(context.getText(android.R.string.cancel), onClickListener).show();
	}
}
