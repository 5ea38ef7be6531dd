/*
 * Logs an exhibitor in. The code from CodeScanActivity is looked up among the stored exhibitors. A
 * match writes the exhibitor's id and name to the settings, resets the stored time, opens the lead
 * screen and finishes this screen so Back does not return to it. An unknown code changes nothing.
 */
package de.ixralio.lead.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.ixralio.lead.R;
import de.ixralio.lead.activity.base.CodeScanActivity;
import de.ixralio.lead.model.Exhibitor;

/**
 * Exhibitor login with the badge code, scanned or typed on CodeActivity. A known code stores the
 * exhibitor and opens LeadScanActivity; an unknown code only shows a snackbar.
 */
public class LoginActivity extends CodeScanActivity {

    TextView loginInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        this.loginInfo = findViewById(R.id.login_info);

        // After an auto logout SyncActivity passes the exhibitor that was logged in.
        Exhibitor exhibitor = getIntent().getParcelableExtra(Exhibitor.EXTRA_EXHIBITOR);
        // Only the greeting changes, and a code is still needed to log in.
        if (exhibitor != null)
            this.loginInfo.setText(String.format(getString(R.string.login_again), exhibitor.getName()));

        setTitle(R.string.login);
        if (getSupportActionBar() != null)
            getSupportActionBar().setIcon(R.mipmap.ic_launcher2);
    }

    @Override
    protected void onCode(String code) {
        Exhibitor exhibitor = Exhibitor.getExhibitorByCode(code);
        if (exhibitor == null) {
            showSnackbar(R.string.unknown_exhibitor);
            return;
        }

        // LeadScanActivity reads this id in its onCreate, so it must be stored before the start
        // below.
        settings.setExhibitorId(exhibitor.getEid());
        settings.setExhibitorName(exhibitor.getName());
        settings.resetTime();

        startActivity(new Intent(getApplicationContext(), LeadScanActivity.class));
        finish();
    }

}
