/*
 * Screen that asks the user to grant usage access on Android 7.0 and later, then moves on to the
 * setup wizard or the usage screen. The view binder ties the buttons to openSettings and openNext.
 * onResume also moves on by itself once the permission is granted, which covers returning from the
 * settings screen.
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
import com.tm.SetupStatus;
import com.tm.util.permission.UsagePermission;

public class NougatPermissionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nougat_permission);
        ButterKnife.bind(this);
        setUpToolbar();

        // Below API N the activity finishes at once, though the layout, binding and toolbar are
        // still set up first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            finish();
        }
    }

    private void setUpToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar == null) {
            // Failing here makes a layout without a toolbar show up at once instead of on a later
            // null access.
            throw new NullPointerException("Toolbar must be provided in the layout!");
        }

        setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(UsagePermission.isGranted(this)){
            openNext();
        }
    }

    @OnClick(R.id.btn_next)
    void openSettings() {
        UsagePermission.openSettings(this);
    }

    @OnClick(R.id.btn_skip)
    void openNext() {
        if(SetupStatus.isSetupRequired()){
            startActivity(new Intent(this, SetupWizardActivity.class)
                    .putExtra("com.tm.extra.SHOW_USAGE", true));
        }else{
            startActivity(new Intent(this, UsageActivity.class));
        }

        // Finishing takes this screen off the back stack, so going back from the next screen does
        // not return here.
        finish();
    }
}
