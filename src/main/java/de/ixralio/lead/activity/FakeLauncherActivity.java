/*
 * Closes itself right after creation and shows no content.
 */
package de.ixralio.lead.activity;

import android.os.Bundle;

import de.ixralio.lead.activity.base.BaseActivity;

public class FakeLauncherActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
