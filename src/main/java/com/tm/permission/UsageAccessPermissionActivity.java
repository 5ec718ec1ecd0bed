package com.tm.permission;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evnedex.tmplus.R;
import com.tm.activities.UsageActivity;
import com.tm.util.ThemeManager;

/**
 * Application UI asking the user to grant usage access to the app.
 * The screen is skipped once usage access has been granted.
 */
public class UsageAccessPermissionActivity extends AppCompatActivity
{
    /**
     * Helper for checking and asking for Usage Access permission
     *
     * @see UsageAccessLauncher for detailed information
     */
    private final UsageAccessLauncher accessHelper = new UsageAccessLauncher(this, getClass());

    /**
     * The helper is built at construction with this activity's class.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ThemeManager.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_access_permission);
        ButterKnife.bind(this);

        // Below API 23 the screen closes at once, without opening another one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Checked on every resume, so returning from settings with usage access granted continues
        // to UsageActivity.
        if (UsageAccessLauncher.isUsageAccessGranted())
        {
            skip();
        }
    }

    /**
     * OnClick method, triggered by "NEXT" button
     * Used for asking usage access permission
     */
    @OnClick(R.id.btn_next)
    void openSettings()
    {
        accessHelper.requestUsageAccess();
    }

    @OnClick(R.id.btn_skip)
    void skip()
    {
        // Also used by onResume once access is granted; finish keeps this screen out of the back
        // stack.
        startActivity(new Intent(this, UsageActivity.class));
        finish();
    }
}
