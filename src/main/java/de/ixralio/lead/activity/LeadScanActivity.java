/*
 * Shows and edits one lead at a time for the exhibitor whose id the settings hold. A code arrives
 * through CodeScanActivity.onCode, which finds or builds a lead and passes it to showLead.
 * showLead is the only place that sets the current lead and makes the details visible. save copies
 * the radio choice and the comment into that lead, marks it untransferred, takes the survey from
 * the stored row and writes the lead. The survey item saves first, then starts SurveyActivity with
 * the lead as a parcel, and a lead that comes back replaces the current one through showLead.
 */
package de.ixralio.lead.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.ixralio.lead.R;
import de.ixralio.lead.activity.base.CodeScanActivity;
import de.ixralio.lead.application.LeadApp;
import de.ixralio.lead.model.Exhibitor;
import de.ixralio.lead.model.Guest;
import de.ixralio.lead.model.Lead;

import java.util.Locale;

/**
 * Lead capture of the logged-in exhibitor: a scanned or typed code loads the lead of that guest
 * (or of that unknown code), which can then be rated, commented, saved and surveyed.
 */
public class LeadScanActivity extends CodeScanActivity {

    /**
     * Request code for SurveyActivity.
     */
    public static final int REQUEST_CODE_SURVEY = 2;

    /**
     * These views are found once in onCreate. showLead fills them and save reads them back.
     */
    LinearLayout leadDetails;
    TextView name;
    TextView company;
    RadioGroup priority;
    EditText comment;

    /**
     * Looked up once in onCreate from the stored exhibitor id. onCode reads its eid for every new
     * lead, so a login must have stored an id that matches an Exhibitor row.
     */
    private Exhibitor exhibitor;
    /**
     * Null until showLead runs. survey checks it before doing anything.
     */
    private Lead lead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_scan);

        exhibitor = Exhibitor.getExhibitorByEid(settings.getExhibitorId());
        this.leadDetails = (LinearLayout)findViewById(R.id.lead_details);
        this.name = findViewById(R.id.name);
        this.company = findViewById(R.id.company);
        this.priority = (RadioGroup)findViewById(R.id.priority);
        this.comment = findViewById(R.id.comment);

        ((RadioButton)findViewById(R.id.priority_cold)).setText(getString(R.string.lead_priority_cold_icon) + " " + getString(R.string.priority_cold));
        ((RadioButton)findViewById(R.id.priority_warm)).setText(getString(R.string.lead_priority_warm_icon) + " " + getString(R.string.priority_warm));
        ((RadioButton)findViewById(R.id.priority_hot)).setText(getString(R.string.lead_priority_hot_icon) + " " + getString(R.string.priority_hot));

        // The snackbar shows only after save() returns, and save() works on the lead that showLead
        // set.
        findViewById(R.id.save).setOnClickListener(view -> {
            save();
            showSnackbar(R.string.lead_saved);
        });

        // LeadListActivity passes the lead to edit.
        if (getIntent().hasExtra(Lead.EXTRA_LEAD))
            showLead(getIntent().getParcelableExtra(Lead.EXTRA_LEAD));

        // The action bar exists only when the theme provides one. The up arrow it enables arrives
        // in onOptionsItemSelected as android.R.id.home.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_launcher2);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.lead_scan_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.menuSurvey:
                survey();
                break;

            case R.id.menuLeadList:
                startActivity(new Intent(getApplicationContext(), LeadListActivity.class));
                break;

            case R.id.menuSync:
                ((LeadApp) getApplication()).menuSync();
                break;

        }
        // Every item, known or not, is reported as handled.
        return true;
    }

    /**
     * A known guest gives this exhibitor's lead for that guest, or a new one. An unknown code
     * gives the lead stored under that code, or a new one, but only when unknown persons may be
     * scanned.
     */
    @Override
    protected void onCode(String code) {
        Lead found;
        Guest guest = Guest.getGuestByCode(code);
        if (guest != null) {
            found = Lead.getLeadByExhibitorAndGuest(exhibitor, guest);
            if (found == null) {
                // A guest lead is found by exhibitor and gid, so its code is stored as an empty
                // string rather than the scanned one.
                found = new Lead();
                found.setEid(exhibitor.getEid());
                found.setGid(guest.getGid());
                found.setCode("");
            }
        } else if (settings.getScanUnknownPersons()) {
            found = Lead.getLeadByExhibitorAndCode(exhibitor, code);
            if (found == null) {
                found = new Lead();
                found.setEid(exhibitor.getEid());
                // Gid 0 marks a lead without a guest, and showLead then shows its code in place of
                // a name.
                found.setGid(0);
                found.setCode(code);
            }
        } else {
            // Nothing is loaded, so the lead shown before, if any, stays on screen and stays
            // current.
            showSnackbar(R.string.unknown_person);
            return;
        }
        showLead(found);
    }

    private void showLead(Lead lead) {
        this.lead = lead;

        // Gid 0 skips the lookup. A gid whose guest row is missing also falls through to the code
        // line.
        Guest guest = lead.getGid() != 0 ? Guest.getGuestByGid(lead.getGid()) : null;
        if (guest != null) {
            name.setText(guest.getName());
            company.setText(guest.getCompany());
        } else {
            // The stored code fills the format string, e.g. code 3000-00001 is shown as "New
            // person (3000-00001)" in the tests.
            name.setText(String.format(Locale.getDefault(), getString(R.string.new_person_code), lead.getCode()));
            company.setText("");
        }

        // Any value other than the three constants clears the group, so a choice left from the
        // previously shown lead does not carry over.
        switch (lead.getPriority()) {
            case Lead.PRIORITY_COLD:
                priority.check(R.id.priority_cold);
                break;
            case Lead.PRIORITY_WARM:
                priority.check(R.id.priority_warm);
                break;
            case Lead.PRIORITY_HOT:
                priority.check(R.id.priority_hot);
                break;
            default:
                priority.clearCheck();
                break;
        }

        comment.setText(lead.getComment());
        // Every lead shown makes the details visible, and nothing in this class hides them again.
        leadDetails.setVisibility(View.VISIBLE);
    }

    /**
     * The comment is stored as "" when empty, because the lead list reads it without a null
     * check. Without a checked button the priority stays as it was. The survey stays as stored.
     */
    private void save() {
        // An empty group returns -1, which matches none of the ids, so the stored priority is
        // kept.
        int checked = priority.getCheckedRadioButtonId();
        if (checked == R.id.priority_cold)
            lead.setPriority(Lead.PRIORITY_COLD);
        else if (checked == R.id.priority_warm)
            lead.setPriority(Lead.PRIORITY_WARM);
        else if (checked == R.id.priority_hot)
            lead.setPriority(Lead.PRIORITY_HOT);

        lead.setComment(comment.getText().toString());
        // Every save marks the lead for the next sync, even when only an already transferred lead
        // is edited.
        lead.setTransfered(false);
        // SurveyActivity stores the survey itself, and its result does not always come back here.
        Lead stored = lead.getId() != null ? Lead.findById(Lead.class, lead.getId()) : null;
        // Without this, the survey held in memory, which is older than the answers SurveyActivity
        // stored, would overwrite them. A new lead with no id skips the lookup.
        if (stored != null)
            lead.setSurvey(stored.getSurvey());
        // Sugar's save inserts a row when the id is null and sets the id, so later saves of the
        // same object update that row instead of adding one.
        lead.save();
    }

    /**
     * The lead is saved first, because its parcel carries the id under which SurveyActivity
     * saves it again.
     */
    private void survey() {
        if (lead == null) {
            showSnackbar(R.string.scan_first);
            return;
        }
        save();
        // Request code 2 sends the answer to onActivityResult below. CodeScanActivity uses 1 and
        // the scanner uses its own request code.
        startActivityForResult(new Intent(getApplicationContext(), SurveyActivity.class).putExtra(Lead.EXTRA_LEAD, lead), REQUEST_CODE_SURVEY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, so scanner and code entry results still reach CodeScanActivity.
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled survey or a missing extra leaves the current lead in place, and the next
        // save takes the stored survey anyway.
        if (requestCode == REQUEST_CODE_SURVEY) {
            // SurveyActivity answers RESULT_OK after saving, or 5 with the lead unchanged.
            if ((resultCode == RESULT_OK || resultCode == 5) && data != null && data.hasExtra(Lead.EXTRA_LEAD))
                showLead(data.getParcelableExtra(Lead.EXTRA_LEAD));
        }
    }

}
