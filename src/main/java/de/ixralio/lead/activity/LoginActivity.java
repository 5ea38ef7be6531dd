package de.ixralio.lead.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;

import de.ixralio.lead.R;
import de.ixralio.lead.activity.base.BaseActivity;
import de.ixralio.lead.model.Exhibitor;

/**
 * Exhibitor login with the badge code, scanned or typed on CodeActivity. A known code stores the
 * exhibitor and opens LeadScanActivity; an unknown code only shows a snackbar.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Request code for CodeActivity. The scanner uses IntentIntegrator.REQUEST_CODE.
     */
    public static final int REQUEST_CODE_ENTRY = 1;

    TextView loginInfo;
    Button scan;
    Button enterCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        this.loginInfo = (TextView)findViewById(R.id.login_info);
        this.scan = (Button)findViewById(R.id.scan);
        this.enterCode = (Button)findViewById(R.id.enter_code);

        // After an auto logout SyncActivity passes the exhibitor that was logged in.
        Exhibitor exhibitor = getIntent().getParcelableExtra(Exhibitor.EXTRA_EXHIBITOR);
        if (exhibitor != null)
            this.loginInfo.setText(String.format(getString(R.string.login_again), exhibitor.getName()));

        this.scan.setOnClickListener(view -> callBarcodeScanner());
        this.enterCode.setOnClickListener(view ->
                startActivityForResult(new Intent(getApplicationContext(), CodeActivity.class), REQUEST_CODE_ENTRY));

        setTitle(R.string.login);
        if (getSupportActionBar() != null)
            getSupportActionBar().setIcon(R.mipmap.ic_launcher2);
    }

    private void login(String code) {
        Exhibitor exhibitor = Exhibitor.getExhibitorByCode(code);
        if (exhibitor == null) {
            showSnackbar(R.string.unknown_exhibitor);
            return;
        }

        settings.setExhibitorId(exhibitor.getEid());
        settings.setExhibitorName(exhibitor.getName());
        settings.resetTime();

        startActivity(new Intent(getApplicationContext(), LeadScanActivity.class));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 815 must match the request code used in callBarcodeScanner().
        if (requestCode == 815) {
            for(int i=0; i<permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.CAMERA)) {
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
        if (checkPermissionCamera()) {
            IntentIntegrator intentIntegrator = new IntentIntegrator(this);
            intentIntegrator.setBeepEnabled(settings.getBeep());
            intentIntegrator.setPrompt(getString(R.string.scan_code));
            if (settings.getScanviewFlash())
                intentIntegrator.setCaptureActivity(CustomScannerActivity.class);
            else
                intentIntegrator.setCaptureActivity(CaptureActivity.class);
            intentIntegrator.initiateScan();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 815);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null result means the activity result did not come from the scanner. Null contents
        // means the scan was cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null)
                login(result.getContents());
        } else if (requestCode == REQUEST_CODE_ENTRY && resultCode == RESULT_OK && data != null) {
            login(data.getStringExtra(CodeActivity.CODE));
        }
    }

}
