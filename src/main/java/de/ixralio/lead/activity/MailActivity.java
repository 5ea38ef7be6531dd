/*
 * Lets the user edit the outgoing mail settings, filling the form from the inherited settings
 * object when the screen is created and writing them back only when the save button is pressed.
 * The test button first marks mail as not configured. It then hands a snapshot of the field values
 * to a background task, whose result, back on the UI thread, enables or disables the save button.
 * A menu action starts a barcode scan, and a scanned JSON object with known keys fills the fields
 * directly without saving them. The two encryption switches uncheck each other through their
 * listeners.
 */
package de.ixralio.lead.activity;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;

import de.ixralio.lead.R;
import de.ixralio.lead.activity.base.BaseActivity;
import de.ixralio.lead.mail.TestConfig;

import java.lang.ref.WeakReference;

public class MailActivity extends BaseActivity {

    private TextInputEditText email;
    private TextInputEditText email_cc;
    private TextInputEditText server;
    private TextInputEditText port;
    private SwitchMaterial starttls;
    private SwitchMaterial ssltls;
    private TextInputEditText username;
    private TextInputEditText password;

    /**
     * Snapshot of the text fields, retaken on every test or save click; a field whose editable
     * text is null yields null here rather than an empty string.
     */
    String sEmail = null;
    String sEmailCC = null;
    String sServer = null;
    String sPort = null;

    String sUsername = null;
    String sPassword = null;

    /**
     * Kept as a field so the test task can enable it after a successful test or disable it after a
     * failed one.
     */
    Button saveConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);
        setTitle(R.string.email_settings);

        email = findViewById(R.id.email);
        email_cc = findViewById(R.id.email_cc);
        server = findViewById(R.id.server);
        port = findViewById(R.id.port);
        starttls = findViewById(R.id.starttls);
        ssltls = findViewById(R.id.ssltls);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);

        email.setText(settings.getEmail());
        email_cc.setText(settings.getEmailCC());
        server.setText(settings.getServer());
        port.setText(settings.getPort());
        // Each switch is set before its own listener is attached, so restoring stored values never
        // triggers the mutual unchecking; if both stored flags are true, both switches start
        // checked.
        starttls.setChecked(settings.getStartTls());
        // Checking STARTTLS unchecks SSL/TLS, but unchecking it leaves the other alone, so both
        // may end up off.
        starttls.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) ssltls.setChecked(false);
        });
        ssltls.setChecked(settings.getSslTls());
        ssltls.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) starttls.setChecked(false);
        });

        username.setText(settings.getUsername());
        password.setText(settings.getPassword());

        Button testConfig = findViewById(R.id.test_config);
        testConfig.setOnClickListener(v -> {
            // Cleared before the test starts, so a configuration that was being edited is not left
            // marked as configured while it is tested.
            settings.setMailConfigured(false);
            // Values are read at click time, so edits made after onCreate and values filled in by
            // a scan are included.
            sEmail = email.getText() != null ? email.getText().toString() : null;
            sEmailCC = email_cc.getText() != null ? email_cc.getText().toString() : null;
            sServer = server.getText() != null ? server.getText().toString() : null;
            sPort = port.getText() != null ? port.getText().toString() : null;
            sUsername = username.getText() != null ? username.getText().toString() : null;
            sPassword = password.getText() != null ? password.getText().toString() : null;
            testConfig(sEmail, sEmailCC, sServer, sPort, starttls.isChecked(), ssltls.isChecked(), sUsername, sPassword);
        });

        saveConfig = findViewById(R.id.save_config);
        saveConfig.setOnClickListener(v -> {
            sEmail = email.getText() != null ? email.getText().toString() : null;
            sEmailCC = email_cc.getText() != null ? email_cc.getText().toString() : null;
            sServer = server.getText() != null ? server.getText().toString() : null;
            sPort = port.getText() != null ? port.getText().toString() : null;
            sUsername = username.getText() != null ? username.getText().toString() : null;
            sPassword = password.getText() != null ? password.getText().toString() : null;
            saveConfig(sEmail, sEmailCC, sServer, sPort, starttls.isChecked(), ssltls.isChecked(), sUsername, sPassword);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forces onCreateOptionsMenu to run again, so the menu is rebuilt each time the screen
        // returns to the foreground.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.email_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuScan:
                callBarcodeScanner();
                break;
            case android.R.id.home:
                this.onBackPressed();
            default:
                break;
        }
        // Every item is reported as handled, including ones this switch does not match.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Returns null when the request code is not the scanner's, so results from other
        // activities are ignored here.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String sResult = scanResult.getContents();
            // Null contents mean the scan was cancelled; no message is shown then.
            if (sResult == null) return;
            JsonObject jResult;
            try {
                // Malformed text throws JsonParseException; valid JSON that is not an object, such
                // as "42" or "[1]", throws IllegalStateException from getAsJsonObject.
                jResult = JsonParser.parseString(sResult).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                // scanned code is not a JSON configuration object
                Toast.makeText(getApplicationContext(), getString(R.string.invalid_config_code), Toast.LENGTH_LONG).show();
                return;
            }
            boolean validConfig = false;
            try {
                if (jResult.has("e")) {
                    validConfig = true;
                    email.setText(jResult.get("e").getAsString());
                }
                if (jResult.has("s")) {
                    validConfig = true;
                    server.setText(jResult.get("s").getAsString());
                }
                if (jResult.has("p")) {
                    validConfig = true;
                    // getAsString also accepts a JSON number, so "p":1234 and "p":"1234" both give
                    // the text 1234.
                    port.setText(jResult.get("p").getAsString());
                }
                if (jResult.has("t")) {
                    validConfig = true;
                    // Setting a switch here fires its listener, and "ssl" is applied after "t":
                    // with {"t":true,"ssl":true} STARTTLS is checked first, then checking SSL/TLS
                    // unchecks it, leaving only SSL/TLS on.
                    starttls.setChecked(jResult.get("t").getAsBoolean());
                }
                if (jResult.has("ssl")) {
                    validConfig = true;
                    ssltls.setChecked(jResult.get("ssl").getAsBoolean());
                }
                if (jResult.has("u")) {
                    validConfig = true;
                    username.setText(jResult.get("u").getAsString());
                }
                if (jResult.has("pwd")) {
                    validConfig = true;
                    password.setText(jResult.get("pwd").getAsString());
                }
            } catch (UnsupportedOperationException | IllegalStateException e) {
                // a recognised key holds null, an object or an array of several values
                validConfig = false;
            }
            if (!validConfig) {
                Toast.makeText(getApplicationContext(), getString(R.string.invalid_config_code), Toast.LENGTH_LONG).show();
            }

        }
    }

    private void testConfig(final String email, final String emailCC, final String server, final String port, final boolean startTls, final boolean sslTls, final String username, final String password) {
        // AsyncTask runs doInBackground off the UI thread and onPostExecute back on it, so the
        // form stays usable while the test runs.
        new TestConfigAsyncTask(this, email, emailCC, server, port, startTls, sslTls, username, password).execute();
    }

    private void saveConfig(final String email, final String emailCC, final String server, final String port, final boolean startTls, final boolean sslTls, final String username, final String password) {
        // Saving needs no passed test, but after a failed test the save button stays disabled
        // until a later test succeeds.
        settings.saveSettings(email, emailCC, server, port, startTls, sslTls, username, password);
        this.finish();
    }

    /**
     * Static and holding the activity only weakly, so a test still running does not keep a closed
     * activity in memory.
     */
    private static class TestConfigAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<MailActivity> activityReference;

        private final String email;
        private final String email_cc;
        private final String server;
        private final String port;
        private final boolean starttls;
        private final boolean ssltls;
        private final String username;
        private final String password;

        TestConfigAsyncTask(MailActivity context, final String email, final String emailCC, final String server, final String port, final boolean startTls, final boolean sslTls, final String username, final String password) {
            super();
            activityReference = new WeakReference<>(context);
            this.email = email;
            this.email_cc = emailCC;
            this.server = server;
            this.port = port;
            this.starttls = startTls;
            this.ssltls = sslTls;
            this.username = username;
            this.password = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // If the activity is already gone, null is returned and onPostExecute then does
            // nothing.
            final MailActivity activity = activityReference.get();
            if (activity != null) {
                // The Boolean from TestConfig.testConfig() alone decides which toast appears and
                // whether saving is allowed.
                return new TestConfig(activity, email, email_cc, server, port, starttls, ssltls, username, password).testConfig();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success == null) {
                return;
            }
            // Checked again because the activity may have been destroyed while the test ran in the
            // background.
            final MailActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            if (success) {
                Toast.makeText(activity, activity.getString(R.string.test_email_success), Toast.LENGTH_LONG).show();
                activity.saveConfig.setEnabled(true);
            } else {
                Toast.makeText(activity, activity.getString(R.string.test_email_error), Toast.LENGTH_LONG).show();
                activity.saveConfig.setEnabled(false);
            }
        }
    }

    private void callBarcodeScanner() {
        // Without camera permission it only asks for the permission and does not start the
        // scanner.
        if (checkPermissionCamera()) {
            IntentIntegrator zxingScan = new IntentIntegrator(this);
            zxingScan.setBeepEnabled(settings.getBeep());
            zxingScan.setPrompt(getString(R.string.menuScan));
            // The stored flash setting chooses which capture activity the scanner opens.
            if (settings.getScanviewFlash()) {
                zxingScan.setCaptureActivity(CustomScannerActivity.class);
            } else {
                zxingScan.setCaptureActivity(CaptureActivity.class);
            }
            // The scan result comes back through onActivityResult above.
            zxingScan.initiateScan();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 815);
        }
    }
}
