/*
 * Asks the user to grant usage access. The next button opens the system settings. onResume runs
 * again when the user comes back and moves on once access is granted. Skip moves on either way, to
 * the setup wizard if it is pending, otherwise to the usage screen.
 */
package com.tm.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evnedex.tmplus.R;
import com.tm.AppPreferences;
import com.tm.util.usage.UsageAccessHelper;

public class UsageAccessPermissionActivity extends AppCompatActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_usage_access_permission);
		ButterKnife.bind(this);

		setUpToolbar();

		// Below API 23 (M) the screen closes right away, after its layout is already set up.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			finish();
		}
	}

	private void setUpToolbar() {
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		// The layout must contain a view with id toolbar, or onCreate fails.
		if (toolbar == null) {
			throw new NullPointerException("Toolbar must be provided in the layout!");
		}

		setSupportActionBar(toolbar);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (UsageAccessHelper.isGranted()) {
			openNext();
		}
	}

	@OnClick(R.id.btn_next)
	void openSettings() {
		UsageAccessHelper.openSettings(this);
	}

	@OnClick(R.id.btn_skip)
	void openNext() {
		if (AppPreferences.isSetupWizardPending()) {
			startActivity(new Intent(this, SetupWizardActivity.class).putExtra("com.tm.extra.SHOW_USAGE", true));
		} else {
			startActivity(new Intent(this, UsageActivity.class));
		}

		// Closing this screen keeps Back from returning to the permission prompt.
		finish();
	}
}
