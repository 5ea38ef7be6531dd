/*
 * Both code sources end in onCode. A scan result is recognised by
 * IntentIntegrator.parseActivityResult, and a typed code by REQUEST_CODE_ENTRY with RESULT_OK. The
 * listeners are attached in onPostCreate, after the subclass's onCreate has set its layout, so
 * that layout must contain both views. Without camera permission a scan first asks for it, and a
 * grant starts the scan again.
 */
package de.ixralio.lead.activity.base;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;

import de.ixralio.lead.R;
import de.ixralio.lead.activity.CodeActivity;
import de.ixralio.lead.activity.CustomScannerActivity;

/**
 * A screen that takes a badge code, scanned (view R.id.scan) or typed on CodeActivity (view
 * R.id.enter_code), and hands it to onCode.
 */
public abstract class CodeScanActivity extends BaseActivity {

	/**
	 * Request code for CodeActivity. The scanner uses IntentIntegrator.REQUEST_CODE.
	 */
	public static final int REQUEST_CODE_ENTRY = 1;

	/**
	 * Receives the raw code, and each subclass decides what to do with a code it does not know.
	 */
	protected abstract void onCode(String code);

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// In onCreate these lookups would run before the subclass calls setContentView, because
		// the subclass calls super.onCreate first.
		findViewById(R.id.scan).setOnClickListener(view -> callBarcodeScanner());
		findViewById(R.id.enter_code).setOnClickListener(view ->
				startActivityForResult(new Intent(getApplicationContext(), CodeActivity.class), REQUEST_CODE_ENTRY));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 815 must match the request code used in callBarcodeScanner().
		if(requestCode == 815) {
			// permissions and grantResults are parallel arrays, so index i ties each answer to its
			// permission.
			for(int i=0; i<permissions.length; i++) {
				if(permissions[i].equals(Manifest.permission.CAMERA)) {
					if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						callBarcodeScanner();
					} else {
						showSnackbar(R.string.no_permission);
					}
				}
			}
		}
	}

	private void callBarcodeScanner() {
		if(checkPermissionCamera()) {
			IntentIntegrator intentIntegrator = new IntentIntegrator(this);
			intentIntegrator.setBeepEnabled(settings.getBeep());
			intentIntegrator.setPrompt(getString(R.string.scan_code));
			// The flash setting picks the capture screen: CustomScannerActivity may switch the
			// torch on, and the library's plain screen is used otherwise.
			if(settings.getScanviewFlash())
				intentIntegrator.setCaptureActivity(CustomScannerActivity.class);
			else
				intentIntegrator.setCaptureActivity(CaptureActivity.class);
			intentIntegrator.initiateScan();
		} else {
			// The answer comes back in onRequestPermissionsResult, which starts the scan again
			// when the permission is granted.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 815);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A null result means the activity result did not come from the scanner. Null contents
		// means the scan was cancelled.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if(result != null) {
			if(result.getContents() != null)
				onCode(result.getContents());
		} else if(requestCode == REQUEST_CODE_ENTRY && resultCode == RESULT_OK && data != null) {
			// Reached only for REQUEST_CODE_ENTRY with RESULT_OK and an intent. A cancelled entry
			// and other request codes, such as the survey's, reach no onCode.
			onCode(data.getStringExtra(CodeActivity.CODE));
		}
	}
}
