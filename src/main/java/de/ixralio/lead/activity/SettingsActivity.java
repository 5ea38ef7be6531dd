/*
 * Shows a screen of switches for app preferences, bound to the inherited settings object.
 * initViews reads each value into its switch and, for all but the disclaimer switch, attaches a
 * listener that writes every toggle straight back, so changes persist without pressing save. The
 * same method fills read-only panels with database counts, the current exhibitor's figures and
 * timezone data, and it is rerun after a reset or a debug flip to reload the screen. The save menu
 * item copies the switch states again and closes the activity, while onPause asks BackupManager
 * for a backup pass.
 */
package de.ixralio.lead.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import de.ixralio.lead.R;
import de.ixralio.lead.activity.base.BaseActivity;
import de.ixralio.lead.model.Exhibitor;
import de.ixralio.lead.model.Guest;
import de.ixralio.lead.model.Lead;
import de.ixralio.lead.model.Option;
import de.ixralio.lead.model.Question;
import de.ixralio.lead.util.Config;
import de.ixralio.lead.util.DateTimeHelper;
import de.ixralio.lead.util.DeviceHelper;

import java.util.List;
import java.util.Locale;

public class SettingsActivity extends BaseActivity {

    /**
     * Views are looked up again on each initViews run; the layout is inflated only once, so
     * repeated runs rebind the same views rather than create new ones.
     */
    ViewGroup settingsView;
    SwitchMaterial vibrate;
    SwitchMaterial beep;
    SwitchMaterial keepon;
    SwitchMaterial reverse;
    SwitchMaterial reverseIso14443;
    SwitchMaterial reverseIso15693;
    SwitchMaterial scanviewFlash;
    SwitchMaterial scanviewFlashAlwaysOn;
    SwitchMaterial openBarcodescanner;
    SwitchMaterial exhibitorModeRfid;
    SwitchMaterial guestModeRfid;
    SwitchMaterial scanUnknownPersons;
    SwitchMaterial autoLogout;
    SwitchMaterial autosaveComment;
    SwitchMaterial autosaveSurvey;
    SwitchMaterial removeEmojis;
    SwitchMaterial deleteRecordAfterSync;
    SwitchMaterial updateOnBottombarSync;
    SwitchMaterial toast;
    SwitchMaterial frontpage;
    SwitchMaterial hideLogo;
    SwitchMaterial showSnackbar;
    SwitchMaterial liveMode;
    SwitchMaterial debug;
    SwitchMaterial disableDisclaimerCheck;

    TextView headerDebug;
    TextView headerZebra;
    TextView databaseInfo;
    TextView timezoneInfo;

    SwitchMaterial showScannerStatus;

    TextView exhibitorInfo;
    /**
     * Taps on the general header since the last debug flip. It starts at 0 and is set back to 0
     * only when it reaches 10, so every tenth tap flips debug mode.
     */
    int debugClickCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // initViews must run after setContentView, since each findViewById in it needs the
        // inflated layout.
        initViews();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including the one that follows finish() in saveSettings, so the
        // backup service is told the app data changed whenever the screen is left.
        BackupManager dataMgr = new BackupManager(getApplicationContext());
        dataMgr.dataChanged();
        settings.resetTime();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, handled or not, so no selection falls through to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.menuResetSettings:
                resetSettings();
                break;
            case R.id.menuSave:
                saveSettings();
                break;
            case R.id.menuEmail:
                Intent i = new Intent(getApplicationContext(), MailActivity.class);
                startActivity(i);
                break;
            case R.id.menuAppInfo:
                showAppInfo();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }


    /**
     * Can be called repeatedly. On a rerun, setChecked fires a previous listener only if the
     * switch state changes, and that listener writes back the value just read from settings, so
     * reloading leaves stored preferences unchanged.
     */
    private void initViews() {
        settingsView = findViewById(R.id.settings);
        headerDebug = findViewById(R.id.header_debug);
        vibrate = findViewById(R.id.vibrate);
        vibrate.setChecked(settings.getVibrate());
        vibrate.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setVibrate(isChecked));
        beep = findViewById(R.id.beep);
        beep.setChecked(settings.getBeep());
        beep.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setBeep(isChecked));
        keepon = findViewById(R.id.keepon);
        keepon.setChecked(settings.getKeepOn());
        keepon.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setKeepOn(isChecked));
        reverse = findViewById(R.id.reverse);
        reverse.setChecked(settings.getReverse());
        reverse.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setReverse(isChecked));
        reverseIso14443 = findViewById(R.id.reverse_iso14443);
        reverseIso14443.setChecked(settings.getReverseIso14443());
        reverseIso14443.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setReverseIso14443(isChecked));
        reverseIso15693 = findViewById(R.id.reverse_iso15693);
        reverseIso15693.setChecked(settings.getReverseIso15693());
        reverseIso15693.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setReverseIso15693(isChecked));
        scanviewFlash = findViewById(R.id.scanview_flash);
        scanviewFlash.setChecked(settings.getScanviewFlash());
        scanviewFlash.setOnCheckedChangeListener((buttonView, isChecked) -> {
            settings.setScanviewFlash(isChecked);
            // Always-on depends on flash: turning flash off greys out the always-on switch and
            // unchecks it, and that uncheck fires the always-on listener, which stores false as
            // well.
            scanviewFlashAlwaysOn.setEnabled(isChecked);
            if (!isChecked) scanviewFlashAlwaysOn.setChecked(false);
        });
        scanviewFlashAlwaysOn = findViewById(R.id.scanview_flash_always_on);
        scanviewFlashAlwaysOn.setChecked(settings.getScanviewFlashAlwaysOn());
        // The initial enabled state mirrors the stored flash value, matching what the flash
        // listener sets on a toggle.
        scanviewFlashAlwaysOn.setEnabled(settings.getScanviewFlash());
        scanviewFlashAlwaysOn.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setScanviewFlashAlwaysOn(isChecked));
        openBarcodescanner = findViewById(R.id.open_barcodescanner);
        openBarcodescanner.setChecked(settings.getOpenBarcodescanner());
        openBarcodescanner.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setOpenBarcodescanner(isChecked));
        exhibitorModeRfid = findViewById(R.id.exhibitorModeRfid);
        exhibitorModeRfid.setChecked(settings.getExhibitorModeRfid());
        exhibitorModeRfid.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setExhibitorModeRfid(isChecked));
        guestModeRfid = findViewById(R.id.guestModeRfid);
        guestModeRfid.setChecked(settings.getGuestModeRfid());
        guestModeRfid.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setGuestModeRfid(isChecked));
        scanUnknownPersons = findViewById(R.id.scanUnknownPersons);
        scanUnknownPersons.setChecked(settings.getScanUnknownPersons());
        scanUnknownPersons.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setScanUnknownPersons(isChecked));
        autosaveComment = findViewById(R.id.autosaveComment);
        autosaveComment.setChecked(settings.getAutosaveComment());
        autosaveComment.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setAutosaveComment(isChecked));
        autosaveSurvey = findViewById(R.id.autosaveSurvey);
        autosaveSurvey.setChecked(settings.getAutosaveSurvey());
        autosaveSurvey.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setAutosaveSurvey(isChecked));
        removeEmojis = findViewById(R.id.removeEmojis);
        removeEmojis.setChecked(settings.getRemoveEmojis());
        removeEmojis.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setRemoveEmojis(isChecked));
        toast = findViewById(R.id.toast);
        toast.setChecked(settings.getToast());
        toast.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setToast(isChecked));

        frontpage = findViewById(R.id.frontpage);
        // The label string's placeholder is filled with 120 before the switch text is shown.
        frontpage.setText(String.format(getString(R.string.label_frontpage), 120));
        frontpage.setChecked(settings.getFrontpage());
        frontpage.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setFrontpage(isChecked));

        hideLogo = findViewById(R.id.hide_logo);
        hideLogo.setChecked(settings.getHideLogo());
        hideLogo.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setHideLogo(isChecked));
        showSnackbar = findViewById(R.id.showSnackbar);
        showSnackbar.setChecked(settings.getShowSnackbar());
        showSnackbar.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setShowSnackbar(isChecked));
        autoLogout = findViewById(R.id.autoLogout);
        autoLogout.setChecked(settings.getAutoLogout());
        autoLogout.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setAutoLogout(isChecked));
        liveMode = findViewById(R.id.live_mode);
        liveMode.setChecked(settings.getLiveMode());
        liveMode.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setLiveMode(isChecked));
        deleteRecordAfterSync = findViewById(R.id.deleteRecordAfterSync);
        deleteRecordAfterSync.setChecked(settings.getDeleteRecordAfterSync());
        deleteRecordAfterSync.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setDeleteRecordAfterSync(isChecked));
        updateOnBottombarSync = findViewById(R.id.updateOnBottombarSync);
        updateOnBottombarSync.setChecked(settings.getUpdateOnBottombarSync());
        updateOnBottombarSync.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setUpdateOnBottombarSync(isChecked));

        findViewById(R.id.header_general).setOnClickListener(view -> {
            debugClickCounter += 1;
            // Each tap is logged with the running count; the third tap, for example, logs the
            // debug label followed by 3.
            Log.i(Config.LOG_TAG, getString(R.string.debug) + " " + debugClickCounter);
            // The tenth tap flips debug mode. initViews then reloads every switch from settings,
            // so the debug switch shows the new value. The snackbar action flips it back the same
            // way.
            // Calling initViews again replaces this click listener, so taps are not counted twice.
            if (debugClickCounter == 10) {
                settings.setDebug(!settings.getDebug());
                settingsView.invalidate();
                initViews();
                // Message and action labels are chosen from the new value: if debug is now on, the
                // message is debug_on and the action button reads debug_off.
                String text = getString(settings.getDebug() ? R.string.debug_on : R.string.debug_off);
                String actionText = getString(settings.getDebug() ? R.string.debug_off : R.string.debug_on);
                showSnackbar(text, actionText, v -> {
                    settings.setDebug(!settings.getDebug());
                    settingsView.invalidate();
                    initViews();
                });
                // Reset after the flip, so ten more taps are needed for the next one.
                debugClickCounter = 0;
            }
        });

        disableDisclaimerCheck = findViewById(R.id.disable_disclaimer_check);
        disableDisclaimerCheck.setChecked(settings.getDisableDisclaimerCheck());
        if (settings.getDisableDisclaimerCheck()) {
            disableDisclaimerCheck.setVisibility(View.VISIBLE);
        }


        headerZebra = findViewById(R.id.header_zebra);
        // The header and the scanner status switch below are shown only when
        // DeviceHelper.isZebra() is true; otherwise both are removed from layout with GONE.
        headerZebra.setVisibility(DeviceHelper.isZebra() ? View.VISIBLE : View.GONE);
        // Scanner Status SwitchMaterial
        showScannerStatus = findViewById(R.id.scanner_status);
        showScannerStatus.setChecked(settings.getShowScannerStatus());
        showScannerStatus.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setShowScannerStatus(isChecked));
        showScannerStatus.setVisibility(DeviceHelper.isZebra() ? View.VISIBLE : View.GONE);

        debug = findViewById(R.id.debug_off);
        debug.setChecked(settings.getDebug());
        debug.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setDebug(isChecked));
        disableDisclaimerCheck.setChecked(settings.getDisableDisclaimerCheck());
        // From here the disclaimer switch is visible in every case, with its checked state
        // reloaded from settings.
        disableDisclaimerCheck.setVisibility(View.VISIBLE);

        databaseInfo = findViewById(R.id.database_info);
        // Any exception while counting records hides the whole database panel instead of showing
        // partial numbers.
        try {
            // count returns a long, which is narrowed to int for the format string.
            int countExhibitors = (int) Exhibitor.count(Exhibitor.class);
            int countGuests = (int) Guest.count(Guest.class);
            // countLeads uses Lead.getList for the current exhibitor id, while synced below is
            // counted over all leads from Lead.listAll whose getTransfered() is true.
            int countLeads = Lead.getList(getApplicationContext(), settings.getExhibitorId()).size();
            int countQuestions = Question.getList().size();
            int countOptions = Option.getList().size();
            int synced = 0;
            List<Lead> leads = Lead.listAll(Lead.class);
            for (Lead lead : leads) if (lead.getTransfered()) synced += 1;

            // Arguments must match the placeholders of R.string.database_info in this order:
            // exhibitors, guests, leads, synced, questions, options, event title, event id. For
            // example, 3 exhibitors and 40 leads, 25 of them synced, fill the first, third and
            // fourth slots with 3, 40 and 25.
            @SuppressLint("DefaultLocale") String info = String.format(Locale.getDefault(), getString(R.string.database_info), countExhibitors,
                    countGuests, countLeads, synced, countQuestions, countOptions, settings.getEventTitle(), settings.getEventId());
            // The formatted text is parsed as HTML; legacy mode separates block-level elements
            // with blank lines.
            databaseInfo.setText(Html.fromHtml(info, Html.FROM_HTML_MODE_LEGACY));
        } catch (Exception e) {
            e.printStackTrace();
            databaseInfo.setVisibility(View.GONE);
        }
        exhibitorInfo = findViewById(R.id.exhibitor_info);
        // Hidden by default. The panel becomes visible only when the exhibitor id is positive, an
        // exhibitor with that eid is found and all counts succeed; with id 0 it stays hidden and
        // nothing is queried.
        exhibitorInfo.setVisibility(View.GONE);
        if (settings.getExhibitorId() > 0) {
            try {
                Exhibitor exhibitor = Exhibitor.getExhibitorByEid(settings.getExhibitorId());
                if (exhibitor != null) {
                    int countQuestions = Question.getList(exhibitor).size();
                    int countOptions = Option.getList(exhibitor).size();
                    List<Lead> leads = Lead.getList(getApplicationContext(), exhibitor);
                    int synced = 0;
                    // Both the lead count and the synced count come from the same exhibitor list,
                    // so synced never exceeds leads.size().
                    for (Lead lead : leads) if (lead.getTransfered()) synced += 1;

                    @SuppressLint("DefaultLocale") String info = String.format(Locale.getDefault(), getString(R.string.exhibitor_info), exhibitor.getName(),
                            exhibitor.getEid(), countQuestions, countOptions, leads.size(), synced);
                    exhibitorInfo.setText(Html.fromHtml(info, Html.FROM_HTML_MODE_LEGACY));
                    exhibitorInfo.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                exhibitorInfo.setVisibility(View.GONE);
            }
        }
        timezoneInfo = findViewById(R.id.timezone_info);
        try {
            // Fills the timezone template with the zone, the current UTC date-time and the offset
            // in minutes as text, all from DateTimeHelper. A failure in any of them hides the
            // panel.
            @SuppressLint("DefaultLocale") String info = String.format(Locale.getDefault(), getString(R.string.timezone_info), DateTimeHelper.getTimeZone(), DateTimeHelper.getDateTimeUTC(), DateTimeHelper.getOffsetMinutesAsString());
            timezoneInfo.setText(Html.fromHtml(info, Html.FROM_HTML_MODE_LEGACY));
        } catch (Exception e) {
            timezoneInfo.setVisibility(View.GONE);
            e.printStackTrace();
        }
        setTitle(R.string.settings);
        // The up arrow enabled here is handled by the android.R.id.home case, which behaves like
        // the back button.
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getSupportActionBar() != null) getSupportActionBar().setIcon(R.mipmap.ic_launcher2);
    }

    /**
     * Writes the switch states into settings once more and closes the screen. The listed switches
     * already saved on toggle, so this mostly repeats those writes; finish() then leads to onPause
     * and its backup request.
     */
    private void saveSettings() {
        settings.setVibrate(vibrate.isChecked());
        settings.setBeep(beep.isChecked());
        settings.setKeepOn(keepon.isChecked());
        settings.setReverse(reverse.isChecked());
        settings.setReverseIso14443(reverseIso14443.isChecked());
        settings.setReverseIso15693(reverseIso15693.isChecked());
        settings.setScanviewFlash(scanviewFlash.isChecked());
        settings.setOpenBarcodescanner(openBarcodescanner.isChecked());
        settings.setExhibitorModeRfid(exhibitorModeRfid.isChecked());
        settings.setGuestModeRfid(guestModeRfid.isChecked());
        settings.setScanUnknownPersons(scanUnknownPersons.isChecked());
        settings.setToast(toast.isChecked());
        settings.setFrontpage(frontpage.isChecked());
        settings.setShowSnackbar(showSnackbar.isChecked());
        settings.setAutoLogout(autoLogout.isChecked());
        settings.setAutosaveComment(autosaveComment.isChecked());
        settings.setAutosaveSurvey(autosaveSurvey.isChecked());
        settings.setRemoveEmojis(removeEmojis.isChecked());
        settings.setLiveMode(liveMode.isChecked());
        settings.setDeleteRecordAfterSync(deleteRecordAfterSync.isChecked());
        settings.setUpdateOnBottombarSync(updateOnBottombarSync.isChecked());
        settings.setShowScannerStatus(showScannerStatus.isChecked());
        settings.setDebug(debug.isChecked());
        // The disclaimer switch has no change listener, so this line is the only place its checked
        // state is written to settings.
        if (disableDisclaimerCheck != null) {
            settings.setDisableDisclaimerCheck(disableDisclaimerCheck.isChecked());
        }
        this.finish();
    }

    /**
     * Asks for confirmation first. Only the positive button resets and reloads the switches; the
     * negative button and dismissing the dialog leave settings unchanged.
     */
    private void resetSettings() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(SettingsActivity.this);
        // One listener serves both buttons; which equals BUTTON_POSITIVE only for yes, so choosing
        // no resets nothing.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            if (which == AlertDialog.BUTTON_POSITIVE) {
                settings.resetSettings();
                // Reloading pushes the reset values into the switches and panels. Old listeners
                // fire for switches whose state changes and store those same reset values.
                initViews();
            }
        };
        // The message is the reset label with a question mark appended; the yes and no texts come
        // from the platform resources.
        builder
                .setMessage(this.getText(R.string.reset_settings) + "?")
                .setTitle(R.string.app_name)
                .setPositiveButton(this.getText(android.R.string.yes), dialogClickListener)
                .setNegativeButton(this.getText(android.R.string.no), dialogClickListener)
                .show();
    }
}
