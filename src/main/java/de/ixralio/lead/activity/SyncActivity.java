/*
 * Activity that points the app at a lead server, shows this device's identity as a QR code, and
 * synchronises its data. sync() checks and stores the URL, then SyncAsyncTask posts the local sync
 * data on a background thread. save() replaces the local exhibitors, guests, questions and options
 * with the reply, links orphan leads and marks transferred leads. showSyncSummary() then decides
 * whether to offer another sync or move on to login or scanning. The event id and the shared
 * settings object hold this flow together: a reply for a different event stops the import, and
 * reset() or showWrongEvent() clear the stored state.
 */
package de.ixralio.lead.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jaredrummler.android.device.DeviceName;
import com.journeyapps.barcodescanner.CaptureActivity;

import de.ixralio.lead.R;
import de.ixralio.lead.activity.base.BaseActivity;
import de.ixralio.lead.application.LeadApp;
import de.ixralio.lead.model.Exhibitor;
import de.ixralio.lead.model.Guest;
import de.ixralio.lead.model.Lead;
import de.ixralio.lead.model.Option;
import de.ixralio.lead.model.Question;
import de.ixralio.lead.model.SyncResponse;
import de.ixralio.lead.util.Config;
import de.ixralio.lead.util.Debug;
import de.ixralio.lead.util.QrCode;
import de.ixralio.lead.util.Validator;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class SyncActivity extends BaseActivity {

    /**
     * URL input; it gets its text from the stored settings, from a scanned QR code or from typing,
     * and sync() reads it.
     */
    EditText url;
    TextView deviceId;
    Button sync;
    ProgressBar progressBar;
    TextInputLayout labelUrl;
    TextView progressText;
    ImageView qrCode;

    /**
     * These start from the Build constants so the QR payload has values even if the DeviceName
     * callback has not yet replaced them.
     */
    private String manufacturer = Build.MANUFACTURER;
    private String model = Build.MODEL;
    private String deviceName = Build.DEVICE;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        this.url = findViewById(R.id.url);
        this.labelUrl = findViewById(R.id.label_url);
        this.sync = findViewById(R.id.sync);
        this.progressBar = findViewById(R.id.progress);
        this.progressText = findViewById(R.id.progress_text);
        this.qrCode = findViewById(R.id.qr_code);

        DeviceName.init(this);
        // The callback overwrites the three device fields with the library's results;
        // manufacturer, name and model in the QR code get these values only if it has already run.
        DeviceName.with(getApplicationContext()).request((info, error) -> {
            manufacturer = info.manufacturer;
            deviceName = info.marketName;
            model = info.model;
        });
        // Restores the Build value if the lookup set manufacturer to null, so the QR payload keeps
        // a manufacturer entry.
        if (manufacturer == null)
            manufacturer = Build.MANUFACTURER;

        // Barcode Anzeigen
        JSONObject qrCodeData = new JSONObject();
        // JSONObject.put throws a checked exception, hence the try; on failure the QR code is
        // built from whatever keys were already added.
        try {
            qrCodeData.put("manufacturer", this.manufacturer);
            qrCodeData.put("name", this.deviceName);
            qrCodeData.put("model", this.model);
            qrCodeData.put("deviceId", LeadApp.getDeviceId(getApplicationContext()));
        } catch  (Exception e) {
            e.printStackTrace();
        }

        Log.e(Config.LOG_TAG, qrCodeData.toString());

        Bitmap qrBitMap = QrCode.getQRCode(qrCodeData.toString());
        // The image view stays as the layout defines it when no bitmap could be generated.
        if (qrBitMap != null) {
            this.qrCode.setImageBitmap(qrBitMap);
            this.qrCode.setVisibility(View.VISIBLE);
        }


        this.deviceId = findViewById(R.id.device_id);
        this.deviceId.setText(String.format(Locale.getDefault(), getString(R.string.device_id), LeadApp.getDeviceId(getApplicationContext())));

        this.url.setText(settings.getUrl());
        // Tapping the URL field only enables editing after the password dialog succeeds.
        this.url.setOnClickListener(view -> passwordDialog(this, getString(R.string.urlSmall), () -> url.setEnabled(true)));

        this.sync.setOnClickListener(view -> sync());

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getSupportActionBar() != null)
            getSupportActionBar().setIcon(R.mipmap.ic_launcher2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateActionBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sync_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /*
     * Actionbar Menu Handling
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to return true, so all items are treated as handled,
        // including unknown ids.
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.menuInfo:
                about();
                break;

            case R.id.menuReset:
                // Reset, settings and URL editing all sit behind the password dialog; scanning and
                // info do not.
                passwordDialog(this, getString(R.string.menuReset), this::reset);
                break;

            case R.id.menuScan:
                callBarcodeScanner();
                break;

            case R.id.menuSettings:
                passwordDialog(this, getString(R.string.settings), () -> {
                    startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                });
                break;

            case R.id.menuUrl:
                passwordDialog(this, getString(R.string.urlSmall), () ->
                        url.setEnabled(true)
                );
                break;

        }
        return true;
    }

    public void showSyncSummary(SyncResponse response) {
        // Counts the current exhibitor's transferred leads. The summary shows how many ids the
        // server accepted, the total number of leads and how many are transferred.
        List<Lead> leadList = Lead.getList(getApplicationContext(), settings.getExhibitorId());
        int countTransfered = 0;
        for (Lead lead : leadList) {
            if (lead.getTransfered())
                countTransfered++;
        }
        String message = String.format(Locale.getDefault(), getString(R.string.sync_summary), response.getTransfered().size(), leadList.size(), countTransfered);
        if (!leadList.isEmpty()) {
            int finalCountTransfered = countTransfered;
            showDialog(this, message, () -> {
                // Example: 5 leads with 3 transferred gives 5 != 3, so the user is offered another
                // sync and the activity stays open. With 5 of 5 transferred it navigates on and
                // finishes.
                if (!leadList.isEmpty() && leadList.size() != finalCountTransfered)  {
                    showDialogUnsyncedLeads(this, () -> new SyncAsyncTask(this).execute());
                } else {
                    // Exhibitor id 0 means nobody is logged in, so the login screen opens instead
                    // of scanning.
                    if (settings.getExhibitorId() == 0)
                        startActivity(new Intent(SyncActivity.this, LoginActivity.class));
                    else {

                        long gc = Guest.count(Guest.class, "", null);
                        Toast.makeText(getApplicationContext(), String.format(getString(R.string.num_records), gc), Toast.LENGTH_LONG).show();

                        // With auto-logout on and the session timed out, the exhibitor has to log
                        // in again. If that exhibitor is no longer in the imported data, no
                        // activity is started but finish() still runs.
                        if (settings.getAutoLogout() && settings.isTimedout()) {
                            Exhibitor exhibitorTmp = Exhibitor.getExhibitorByEid(settings.getExhibitorId());
                            if (exhibitorTmp != null)
                                startActivity(new Intent(SyncActivity.this, LoginActivity.class).putExtra("exhibitor", exhibitorTmp));
                        } else
                            startActivity(new Intent(getApplicationContext(), LeadScanActivity.class));
                    }
                    finish();
                }
            });
        } else {
            // Same navigation as above, but it runs straight away because there are no leads to
            // report.
            if (settings.getExhibitorId() == 0)
                startActivity(new Intent(SyncActivity.this, LoginActivity.class));
            else {

                long gc = Guest.count(Guest.class, "", null);
                Toast.makeText(getApplicationContext(), String.format(getString(R.string.num_records), gc), Toast.LENGTH_LONG).show();
                if (settings.getAutoLogout() && settings.isTimedout()) {
                    Exhibitor exhibitorTmp = Exhibitor.getExhibitorByEid(settings.getExhibitorId());
                    if (exhibitorTmp != null)
                        startActivity(new Intent(SyncActivity.this, LoginActivity.class).putExtra("exhibitor", exhibitorTmp));
                } else
                    startActivity(new Intent(getApplicationContext(), LeadScanActivity.class));
            }
            finish();
        }
    }

    /**
     * Runs on the AsyncTask's background thread, so every view change here is posted with
     * runOnUiThread, and the database work stays off the UI thread.
     */
    public void save(SyncResponse syncResponse) {

        // Prüfe Event ID
        if (settings.getEventId() != 0 && settings.getEventId() != syncResponse.getEventId()) {
            Log.e(Config.LOG_TAG, "Falsches Event");
            runOnUiThread(() -> {
                progressBar.setVisibility(ProgressBar.GONE);
                progressText.setText("");
                progressText.setVisibility(TextView.GONE);
                showWrongEvent();
            });

            return;
        }

        // Daten löschen
        Exhibitor.deleteAll(Exhibitor.class);
        Question.deleteAll(Question.class);
        Option.deleteAll(Option.class);
        Guest.deleteAll(Guest.class);

        // Daten anlegen
        try {
            // Total used as the progress bar maximum. Example: 2 exhibitors, 10 guests, 3
            // questions and 5 options give 20.
            final int gtotal =
                    syncResponse.getCountExhibitors() +
                    syncResponse.getCountGuest() +
                    syncResponse.getCountQuestion() +
                    syncResponse.getCountOption();

            // Without any records the progress views stay hidden.
            if (gtotal > 0)
                runOnUiThread(() -> {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                    progressBar.setMax(gtotal);
                    progressText.setVisibility(TextView.VISIBLE);
                });

            // Each loop adds the counts of the earlier groups to its index, so progress rises
            // across all four groups. With the example counts, the first guest shows 2 of 20 and
            // the first question 12 of 20.
            for (int i = 0; i < syncResponse.getCountExhibitors(); i++) {
                syncResponse.getExhibitor(i).save();
                // Copied into an effectively final local so the posted lambda can capture the
                // current index.
                final int progress = i;
                runOnUiThread(() -> {
                    progressBar.setProgress(progress);
                    progressText.setText(String.format(getString(R.string.num_records_overview_short), progress, gtotal));
                });
            }

            for (int i = 0; i < syncResponse.getCountGuest(); i++) {
                syncResponse.getGuest(i).save();
                final int progress = syncResponse.getCountExhibitors() + i;
                runOnUiThread(() -> {
                    progressBar.setProgress(progress);
                    progressText.setText(String.format(getString(R.string.num_records_overview_short), progress, gtotal));
                });
            }
            for (int i = 0; i < syncResponse.getCountQuestion(); i++) {
                syncResponse.getQuestion(i).save();
                final int progress = syncResponse.getCountExhibitors() + syncResponse.getCountGuest() + i;
                runOnUiThread(() -> {
                    progressBar.setProgress(progress);
                    progressText.setText(String.format(getString(R.string.num_records_overview_short), progress, gtotal));
                });
            }
            for (int i = 0; i < syncResponse.getCountOption(); i++) {
                syncResponse.getOption(i).save();
                final int progress = syncResponse.getCountExhibitors() + syncResponse.getCountGuest() + syncResponse.getCountQuestion() + i;
                runOnUiThread(() -> {
                    progressBar.setProgress(progress);
                    progressText.setText(String.format(getString(R.string.num_records_overview_short), progress, gtotal));
                });
            }

            // Leads ohne Gast dem Gast mit passendem Code zuordnen
            Exhibitor exhibitor = Exhibitor.getExhibitorByEid(settings.getExhibitorId());
            if (exhibitor != null) {
                List<Lead> listWithoutGuest = Lead.getListWithoutGuest(exhibitor);
                Log.i(Config.LOG_TAG, "Leads without guest: " + listWithoutGuest.size());
                // A lead saved without a guest keeps the scanned code. If a guest with that code
                // now exists, the lead gets the guest's id and its code is cleared so it is not
                // matched again.
                for (Lead lead : listWithoutGuest) {
                    String code = lead.getCode();
                    if (code != null) {
                        Guest g = Guest.getGuestByCode(code);
                        if (g != null) {
                            lead.setGid(g.getGid());
                            lead.setCode("");
                            lead.save();
                        }
                    }

                }
            }

            // The server returns the local ids of the leads it accepted; ids that no longer exist
            // locally are skipped.
            for (Long tmpLeadId : syncResponse.getTransfered()) {
                Lead tmpLead = Lead.findById(Lead.class, tmpLeadId);
                if (tmpLead != null) {
                    tmpLead.setTransfered(true);
                    tmpLead.save();

                    // With delete-after-sync enabled, the lead is saved as transferred and then
                    // removed.
                    if (settings.getDeleteRecordAfterSync())
                        tmpLead.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The sync task shows the error; the event is not marked as synced.
            throw new RuntimeException(e);
        } finally {
            // Runs on both success and failure, so the progress views never stay visible after an
            // aborted import.
            runOnUiThread(() -> {
                progressBar.setVisibility(ProgressBar.GONE);
                progressText.setText("");
                progressText.setVisibility(TextView.GONE);
            });
        }

        // Event ID und Event Titel setzen
        settings.setEventId(syncResponse.getEventId());
        settings.setEventTitle(syncResponse.getEventName());
        settings.setConfigured(true);

        // Actionbar aktualisieren
        updateActionBar();

        // The summary builds dialogs and starts activities, so it must run on the UI thread.
        runOnUiThread(() -> showSyncSummary(syncResponse));
    }

    private void updateActionBar() {
        // Posted to the UI thread because it is also called from save() on the background thread.
        runOnUiThread(() -> {
            if (getSupportActionBar() != null)
                getSupportActionBar().setSubtitle(settings.getEventTitle());
        });
    }

    private void reset() {
        // Clears leads, exhibitors and guests plus the login and event settings, which also turns
        // off debug and the configured flag. Questions and options stay until the next sync
        // replaces them.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Lead.deleteAll(Lead.class);
                    Exhibitor.deleteAll(Exhibitor.class);
                    Guest.deleteAll(Guest.class);

                    settings.setExhibitorId(0);
                    settings.setExhibitorName("");
                    settings.setEventId(0);
                    settings.setEventTitle(null);
                    settings.setDebug(false);
                    settings.setConfigured(false);
                    updateActionBar();

                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getText(R.string.menuReset)+"?").setTitle(R.string.app_name).setPositiveButton(getText(android.R.string.yes), dialogClickListener).setNegativeButton(getText(android.R.string.no), dialogClickListener).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 815 is the request code used by callBarcodeScanner(), so only that request restarts the
        // scanner once camera access is granted.
        if (requestCode == 815) {
            // The permissions and grant results arrays are matched by position.
            for(int i=0; i<permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.CAMERA)) {
                    if(grantResult == PackageManager.PERMISSION_GRANTED) {
                        callBarcodeScanner();
                    } else {
                        showSnackbar(R.string.no_permission);
                    }
                }
            }
        }
    }

    private void callBarcodeScanner() {
        // Without camera permission, the scan only starts again from onRequestPermissionsResult
        // after the user answers the prompt.
        if (checkPermissionCamera()) {
            IntentIntegrator intentIntegrator = new IntentIntegrator(this);
            intentIntegrator.setBeepEnabled(settings.getBeep());
            intentIntegrator.setDesiredBarcodeFormats("QR_CODE");
            intentIntegrator.setPrompt(getString(R.string.scan_config_code));
            intentIntegrator.setCaptureActivity(CaptureActivity.class);
            intentIntegrator.initiateScan();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 815);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null result means the activity result was not a scan. Null contents means the scan was
        // cancelled, so nothing changes.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            String contents = result.getContents();
            if (contents == null) {
                return;
            }

            JsonObject jsonObj = null;
            // Parse errors are swallowed on purpose so that a plain URL in the QR code still
            // reaches the URL check below.
            try {
                jsonObj = JsonParser.parseString(contents).getAsJsonObject();
            } catch (Throwable ignored) { }
            // A JSON code supplies the server URL under the key "u". Otherwise the whole content
            // is used if it is a valid URL; anything else is rejected with a message.
            if (jsonObj != null && jsonObj.has("u")) {
                url.setText(jsonObj.get("u").getAsString());
            } else if (Validator.isValidUrl(contents)) {
               url.setText(contents);
            } else {
                showSnackbar(R.string.invalid_config_code);
            }
        }
    }

    private void showWrongEvent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Confirming forgets the current exhibitor and event, deletes local leads, exhibitors and
        // guests, and then syncs again. The cleared event id lets the new event's reply pass the
        // check in save().
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    settings.setExhibitorName("");
                    settings.setExhibitorId(0);
                    settings.setEventTitle(null);
                    settings.setEventId(0);
                    Lead.deleteAll(Lead.class);
                    Exhibitor.deleteAll(Exhibitor.class);
                    Guest.deleteAll(Guest.class);
                    sync();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };

        // Counts the leads not yet sent, because the user must be warned that confirming deletes
        // them.
        int countLeadsNotSynced = 0;
        List<Lead> leads = Lead.getList(getApplicationContext(), settings.getExhibitorId());
        for (Lead lead : leads) {
            if (!lead.getTransfered())
                countLeadsNotSynced = countLeadsNotSynced + 1;
        }

        String messageText = String.format(Locale.getDefault(), getString(R.string.wrong_event_title), settings.getEventTitle());
        if (countLeadsNotSynced > 0)
            messageText += "\n\n" + String.format(Locale.getDefault(), getString(R.string.wrong_event_unsynced_leads), countLeadsNotSynced);

        builder.setMessage(messageText)
                .setTitle(R.string.app_name)
                .setPositiveButton(getText(R.string.wrong_event_delete_button), dialogClickListener)
                .setNegativeButton(getText(android.R.string.no), dialogClickListener);

        // The buttons can only be styled after show(), because the dialog creates them then; the
        // destructive choice is shown in red and bold.
        AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    private void sync()  {
        // On an invalid URL the field gets focus and an error, and no request is sent.
        if (!Validator.isValidUrl(url.getText())) {
            url.requestFocus();
            url.setError(getString(R.string.error_invalid_url));
            return;
        }

        // The trailing slash lets the task append "lead/" directly, for example "base/api" becomes
        // "base/api/" and the request goes to "base/api/lead/".
        if (!url.getText().toString().endsWith("/"))
            url.setText(url.getText().toString()+"/");

        settings.setUrl(url.getText().toString());

        new SyncAsyncTask(this).execute();
    }

    /**
     * Static with a weak reference so a running request does not keep a destroyed activity alive.
     * Every step first checks whether the activity still exists.
     */
    private static class SyncAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<SyncActivity> activityReference;

        SyncAsyncTask(SyncActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SyncActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }

            // Disabling the button prevents a second request while one is running; onPostExecute
            // enables it again.
            activity.sync.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            SyncActivity activity = activityReference.get();
            if (activity == null) {
                // A null result tells onPostExecute that the activity is gone, so it does nothing.
                return null;
            }

            String response = "";
            try {

                String url = activity.settings.getUrl() + "lead/";
                if (activity.settings.getDebug() || Debug.isDebugBuild(activity))
                    Log.i(Config.LOG_TAG, url);

                OkHttpClient client = activity.getNewHttpClient();

                if (Debug.isDebugEnabled(activity))
                    Log.i(Config.LOG_TAG, "JSON: " + activity.getSyncData().toString());

                // Form fields sent to the server: the local sync data as JSON under "json", a
                // token, a flag asking for data back, and this device's id.
                RequestBody formBody = new FormBody.Builder()
                        .add("json", activity.getSyncData().toString())
                        .add("token", "YOUR_API_TOKEN")
                        .add("getdata", "1")
                        .add("device", LeadApp.getDeviceId(activity))
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("X-Requested-With", "XMLHttpRequest")
                        .post(formBody)
                        .build();

                // A network failure lands in the catch below with response still empty. An
                // IllegalArgumentException, such as OkHttp rejecting a malformed URL, additionally
                // shows a connection error dialog.
                Response resp = client.newCall(request).execute();
                ResponseBody body = resp.body();
                if (body != null) {
                    response = body.string();
                }
                if (activity.settings.getDebug())
                    Log.i(Config.LOG_TAG, "Response: " + response);

            } catch (Exception e) {

                if (e instanceof IllegalArgumentException) {
                    activity.runOnUiThread(() -> showDialog(activity, activity.getString(R.string.connection_error), null));

                    Log.e(Config.LOG_TAG, activity.getString(R.string.connection_error));
                }

                e.printStackTrace();
            }
            Gson gson = new GsonBuilder().create();
            try {

                if (Debug.isDebugEnabled(activity))
                    Log.e(Config.LOG_TAG, "Response: " + response);

                // Synchrone Daten vom Server
                SyncResponse syncResponse = gson.fromJson(response, SyncResponse.class);
                // Only a successful reply replaces local data; otherwise the server's message is
                // shown.
                if (syncResponse.isSuccess())
                    activity.save(syncResponse);
                else
                    activity.showSnackbar(syncResponse.getMessage());

            } catch (Exception e) {
                activity.runOnUiThread(() -> showDialog(activity, activity.getString(R.string.connection_error), null));

                return true;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Null only comes from doInBackground finding the activity gone; both other paths
            // return true, so the button is enabled again.
            if (success == null) {
                return;
            }

            SyncActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }

            activity.sync.setEnabled(true);

        }

    }

}
